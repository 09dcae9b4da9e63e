/*
 * Shows the user's transactions in a scrolling list that loads more pages as it is scrolled.
 * onActivityCreated sets the title, creates the adapter over an empty list, wires the RecyclerView
 * with a divider and an endless-scroll listener, then requests offset 0. fetchTransactionList
 * treats offset 0 as a fresh load: it shows a blocking progress dialog and replaces the list. Any
 * other offset is a page that is appended silently. The adapter also calls it with 0 after a
 * refund. A failed first load offers a retry or a return to the home fragment, and the back key
 * also returns home.
 */
package com.brisario.view_activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brisario.BackPressListener;
import com.brisario.HomeFragment;
import com.brisario.MainActivity;
import com.brisario.R;
import com.brisario.model.transaction.Transaction;
import com.brisario.model.transaction.TransactionResponse;
import com.brisario.rest.TransactionService;
import com.brisario.util.ResourceUtil;
import com.brisario.util.RestUtil;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ViewActivityFragment extends Fragment implements BackPressListener {
    @BindView(R.id.viewActivityRecyclerView)
    RecyclerView mRecyclerView;
    ViewActivityAdapter mViewActivityAdapter;
    ProgressDialog progress;

    /**
     * The arguments bundle is empty, since the fragment takes no parameters.
     */
    public static ViewActivityFragment newInstance() {
        Bundle args = new Bundle();

        ViewActivityFragment fragment = new ViewActivityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_view_activity, container, false);
        ButterKnife.bind(this, parentView);

        return parentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        ((MainActivity) getActivity()).setTitle(getString(R.string.activity));

        // The adapter reads getActivity() in its constructor, so it is built here, once the
        // fragment is attached to its activity.
        mViewActivityAdapter = new ViewActivityAdapter(new ArrayList<Transaction>(), ViewActivityFragment.this);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.addItemDecoration(new ItemDividerDecoration(ResourceUtil.getDrawable(getContext(), R.drawable.list_item_divider)));
        mRecyclerView.setAdapter(mViewActivityAdapter);
        mRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The number of rows already loaded becomes the server offset, so each page starts
                // right after the last row shown.
                fetchTransactionList(totalItemsCount);
            }
        });

        fetchTransactionList(0);
    }

    public void fetchTransactionList(final Integer offset) {
        // offset must not be null, because comparing the Integer with 0 unboxes it. Only offset 0
        // opens the progress dialog, which is stored in the field so the callbacks can close it.
        if (offset == 0) {
            progress = ProgressDialog.show(getActivity(), "", "Loading activity\u2026", true);
        }

        String basicToken = RestUtil.getBasicToken(getActivity());

        // Make the call to load transactions
        Retrofit retrofit = RestUtil.buildRetroFit();
        TransactionService transactionService = retrofit.create(TransactionService.class);
        transactionService.getTransactions(basicToken, offset).enqueue(new Callback<TransactionResponse>() {
            @Override
            public void onResponse(Call<TransactionResponse> call, Response<TransactionResponse> response) {
                if (getActivity() != null || isAdded()) {
                    if (response.isSuccessful()) {
                        if (offset == 0) {
                            // A fresh load replaces the rows; later pages are appended in order.
                            mViewActivityAdapter.setNewTransactionList(response.body().getList());
                        } else {
                            mViewActivityAdapter.setTransactionList(response.body().getList());
                        }
                    } else {
                        // A 401 tells MainActivity the user is unauthorized, and a failed first
                        // load still shows the retry dialog after that.
                        if (response.code() == 401) {
                            ((MainActivity) getActivity()).userUnauthorized();
                        }
                        if (offset == 0) {
                            showActivityCannotBeLoadedDialog();
                        }
                    }

                    // Only offset 0 calls opened a progress dialog, so only they dismiss it here.
                    if (offset == 0 && progress != null) {
                        progress.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call<TransactionResponse> call, Throwable t) {
                if (progress != null) {
                    progress.dismiss();
                }
                if (offset == 0) {
                    showActivityCannotBeLoadedDialog();
                }

            }
        });
    }

    private void showActivityCannotBeLoadedDialog() {
        // Skipped when the fragment is no longer attached, since the dialog builder needs the
        // activity.
        if (getActivity() != null) {
            // The dialog cannot be cancelled, so the user must choose either Try Again, which
            // reloads from offset 0, or Cancel, which replaces this screen with the home fragment.
            new AlertDialog.Builder(getActivity()).setTitle("Unable to Load").setMessage("Sorry, we couldn't load your activity.").setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fetchTransactionList(0);
                }
            }).setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).setFragment(HomeFragment.newInstance());
                }
            }).show();
        }
    }

    @Override
    public void backPressed() {
        ((MainActivity) getActivity()).setFragment(HomeFragment.newInstance());
    }
}
