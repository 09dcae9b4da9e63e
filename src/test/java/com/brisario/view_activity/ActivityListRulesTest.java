package com.brisario.view_activity;

import android.support.v7.widget.LinearLayoutManager;
import android.text.InputFilter;
import android.widget.EditText;

import com.brisario.util.DecimalDigitsInputFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The rules the activity list rests on: refund amounts keep two decimals, and the next page is asked
 * for once, when the last visible position plus five passes the row count.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityListRulesTest {

    @Test
    public void refundAmountKeepsTwoDecimals() {
        EditText input = new EditText(RuntimeEnvironment.getApplication());
        input.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        input.setText("12.3");
        input.append("4");
        // Two decimals are allowed, so the fourth character after "12.3" is kept.
        assertEquals("12.34", input.getText().toString());
        input.append("5");
        input.append(".");
        input.append("x");
        // A third decimal, a second point and a letter are each refused, leaving the text as it
        // was.
        assertEquals("12.34", input.getText().toString());
        input.getText().insert(0, "9");
        // Digits before the point are not limited.
        assertEquals("912.34", input.getText().toString());
        input.setText("1.2.3");
        // A whole text with two points is refused outright, leaving it empty.
        assertEquals("", input.getText().toString());
        input.setText(".5");
        // A leading point is allowed.
        assertEquals(".5", input.getText().toString());
    }

    @Test
    public void asksForNextPageOnceWithinThresholdOfTheEnd() {
        // An array lets the overridden layout manager see the values each scroll sets.
        final int[] state = new int[2]; // total items, last visible position
        LinearLayoutManager layoutManager = new LinearLayoutManager(RuntimeEnvironment.getApplication()) {
            @Override public int getItemCount() { return state[0]; }
            @Override public int findLastVisibleItemPosition() { return state[1]; }
        };
        final List<String> loads = new ArrayList<>();
        EndlessRecyclerViewScrollListener listener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override public void onLoadMore(int page, int totalItemsCount) { loads.add(page + "@" + totalItemsCount); }
        };

        // With count 20, a last position of 15 gives 15 + 5 = 20, which does not pass. Position 16
        // gives 21, which asks for page 1 at 20. At count 40, position 35 gives 40 and does not
        // pass, while 36 asks for page 2 at 40. Dropping to 20 resets the count, so position 16
        // asks for page 1 again.
        int[][] scrolls = {{20, 7}, {20, 15}, {20, 16}, {20, 19}, {40, 19}, {40, 35}, {40, 36}, {20, 5}, {20, 16}};
        for (int[] scroll : scrolls) {
            state[0] = scroll[0];
            state[1] = scroll[1];
            listener.onScrolled(null, 0, 1);
        }
        // 16 + 5 > 20 first asks; while that page is pending nothing more is asked; a reload that
        // shrinks the list starts counting pages again.
        assertEquals("[1@20, 2@40, 1@20]", loads.toString());
    }
}
