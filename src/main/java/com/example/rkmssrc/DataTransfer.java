/*
 * Frames, sends and receives byte messages over a CommunicationManagerBase link, and also drives a
 * file download through the same manager. Each packet is STX, version, frame number, length, data,
 * check byte and an end byte. SentRecvMSG runs _SentMSG, which splits the message into packets of
 * up to 2040 bytes, sends each through _SentPack and waits for an ACK packet. It then runs
 * _RecvMSG, which reads reply packets through _RecvPack and acknowledges each one until a packet
 * ends in ETX. Incoming bytes arrive in onReceive, which fills a ring buffer that _RecvData drains
 * on the caller's thread, with recvReady waking the reader. The sendDone gate is shared by send
 * confirmation and download completion, so overlapping sends and downloads could release each
 * other.
 */
package com.example.rkmssrc;

import android.os.ConditionVariable;
import android.util.Log;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;

import java.util.ArrayList;
import java.util.List;

public class DataTransfer implements CommunicationCallBack, DownloadCallback {

    // 接收缓冲区
    private byte[] recvBuffer = new byte[6 * 1024];
    private List<Byte> byteList = new ArrayList<>();

    /**
     * End byte of the last packet read by _RecvPack: 3 (ETX) for a final packet, 23 (ETB) when
     * more follow, or 0 when the byte was neither; _SentMSG and _RecvMSG test it after each
     * packet.
     */
    private byte etx;
    /**
     * Write index into recvBuffer, moved only by onReceive and wrapped to 0 past the end; with rp
     * it gives the unread count (wp - rp + size) % size, so wp == rp reads as empty.
     */
    public int wp = 0;
    /**
     * Read index, moved only by _RecvData; the bytes from rp up to wp are unread.
     */
    public int rp = 0;
    private int receiveCount = 0;
    public CommunicationManagerBase mManager = null;
    /**
     * Opened by onSendOK after a send, and by onDownloadComplete or onDownloadError after a
     * download; _SentPack and EA_UNSDownload close it before starting, so only a later callback
     * releases them.
     */
    private ConditionVariable sendDone = new ConditionVariable();
    /**
     * Wakes _RecvData when onReceive appends bytes; recvSignaled stops onReceive from reopening it
     * more than once per wait.
     */
    private ConditionVariable recvReady = new ConditionVariable();
    private boolean recvSignaled = false;
    /**
     * Set only by onDownloadComplete; both download callbacks open the same gate, so
     * EA_UNSDownload uses this flag to tell success from error.
     */
    private boolean downloadComplete = false;
    private int downloadErrorCode = 0;

    @Override
    public void onSendOK() {
        Log.d("RKMS_Injection&Switch", "1.0.3.0304--Send Command OK");
        sendDone.open();
    }

    @Override
    public void onProgress(byte[] bytes) {
        Log.d("RKMS_Injection&Switch", "1.0.3.0304--onProgress---");
    }

    @Override
    public synchronized void onReceive(byte[] data) {
        String destr = "";
        Log.d("RKMS_Injection&Switch", "1.0.3.0304--onReceive begin------");
        for (int i = 0; i < data.length; i++) {
            recvBuffer[wp++] = data[i];
            // Builds a comma-separated hex dump of the chunk for the trace log, e.g. bytes 0x02,
            // 0x90 give "2,90,".
            destr = destr + (Integer.toHexString(data[i] & 0xff)) + ",";
            if (wp > recvBuffer.length - 1) {
                wp = 0;
            }
        }
        String count = Integer.toString(receiveCount++);
        Log.d("trace_11", count + "-" + destr);
        // Only the first chunk after _RecvData found too few bytes opens the gate; later chunks are
        // just appended.
        if (!recvSignaled) {
            recvSignaled = true;
            recvReady.open();
        }
    }

    @Override
    public void onTimeout() {
        Log.d("RKMS_Injection&Switch", "1.0.3.0304--onTimeout----");
    }

    @Override
    public void onError(int code, String msg) {
        Log.d("RKMS_Injection&Switch", "1.0.3.0304--onError--code:" + Integer.toString(code) + msg);
    }

    @Override
    public void onDownloadComplete() {
        Log.d("RKMS_Injection&Switch", "1.0.3.0304--onDownloadComplete");
        // The flag is set before the gate opens, so the thread woken in EA_UNSDownload sees
        // success.
        downloadComplete = true;
        sendDone.open();
    }

    @Override
    public void onDownloadProgress(int current, int total) {
        Log.d("RKMS_Injection&Switch", "1.0.3.0304--onDownloadProgress");
    }

    @Override
    public void onDownloadError(int errorcode) {
        Log.d("RKMS_Injection&Switch", "1.0.3.0304--onDownloadError");
        // Kept for EA_UNSDownload, which finds downloadComplete still false and returns this code.
        downloadErrorCode = errorcode;
        sendDone.open();
    }

    /**
     * XORs the first len bytes into one check byte, e.g. {0x90, 0x06} gives 0x96; for len 0 or 1
     * it returns pData[0] unchanged.
     */
    private static byte _CalcLRC(byte[] pData, int len) {
        byte lRC = pData[0];
        if (len < 2)
            return lRC;
        else {
            for (int i = 1; i < len; i++)
                lRC ^= pData[i];
        }
        return lRC;
    }

    /**
     * Frames one packet, sends it through mManager and waits up to timeout ms for onSendOK;
     * returns 0 on success and 2 for every failure, whether the manager is null, exchangeData
     * returns nonzero or the wait times out.
     */
    private byte _SentPack(short no, byte[] pData, int len, byte etx, int timeout) {

        Log.d("RKMS_Injection&Switch", "1.0.3.0304--SentPack begin--");

        int index = 0;
        byte tempLen = 0;
        byte lrc = 0;
        byte result = 1;
        byte[] sentBuf = new byte[4096];
        sentBuf[index++] = 2; // STX
        sentBuf[index++] = 1; // protocol version
        // Frame number and length go out high byte first; len plus 8 framing bytes must fit the
        // 4096-byte buffer, which the 2040-byte packets from _SentMSG do.
        sentBuf[index++] = (byte) (no / 0x100);
        sentBuf[index++] = (byte) (no % 0x100);
        sentBuf[index++] = (byte) (len / 0x100);
        sentBuf[index++] = (byte) (len % 0x100);
        // Check byte is lenHi ^ lenLo ^ LRC(data): for data {0x90, 0x06} the header is 02 01 00 01
        // 00 02, tempLen is 0x02, LRC is 0x96, so the frame ends 94 03.
        tempLen = (byte) (sentBuf[index - 2] ^ sentBuf[index - 1]);
        System.arraycopy(pData, 0, sentBuf, index, len);
        index += len;
        lrc = _CalcLRC(pData, len);
        sentBuf[index++] = (byte) (tempLen ^ lrc);
        sentBuf[index++] = etx;

        Log.d("RKMS_Injection&Switch", "1.0.3.0304--sentData:sent data by bluetooth-----");
        List<Byte> bytes = new ArrayList<>();
        for (int i = 0; i < index; i++) {
            bytes.add(sentBuf[i]);
        }
        if (mManager == null) {
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--sentData:mManager == null");
            result = 1;
        } else {
            sendDone.close();
            int exchangeResult = mManager.exchangeData(bytes, timeout, this);
            if (exchangeResult != 0) {
                Log.d("RKMS_Injection&Switch", "1.0.3.0304sent data fail");
                result = (byte) exchangeResult;
            } else {
                // Waits for onSendOK; sendDone is closed before the send, so a late onSendOK or a
                // download callback from before cannot confirm this one.
                boolean blockResult = sendDone.block(timeout);
                if (!blockResult) {
                    Log.d("RKMS_Injection&Switch", "1.0.3.0304--sentData:sent data timeout");
                    result = ReturnCode.EM_RETURN_TIMEOUT;
                } else {
                    result = 0;
                }
            }
        }

        if (result != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--SentPack:send pack fail!");
            return 2;
        } else
            return 0;

    }

    /**
     * Sends pData packet by packet and needs an ACK after each before the next; returns 0 when all
     * are acknowledged, EM_RETURN_ERRPARAM for null or zero-length input, and 1 for any other
     * failure.
     */
    private byte _SentMSG(byte[] pData, int len, int timeout) {
        byte etx = 3;
        int curIdx = 0;
        int rLen = len;
        byte[] sentPackBuf = new byte[2040];
        // Packet numbers start at 1 and rise by one per packet; e.g. 5000 bytes go as 2040 (ETB),
        // 2040 (ETB) and 920 (ETX), numbered 1, 2 and 3.
        short no = 1;

        Log.d("RKMS_Injection&Switch", "1.0.3.0304--SentMSG begin--");

        if ((pData == null) || (len == 0)) {
            return ReturnCode.EM_RETURN_ERRPARAM;
        }
        while (rLen != 0) {
            int packLen;
            // Messages longer than one packet are split; ETB (0x17) marks that more packets follow
            if (rLen > 2040) {
                packLen = 2040;
                etx = 23;
            } else {
                packLen = rLen;
                etx = 3;
            }
            System.arraycopy(pData, curIdx, sentPackBuf, 0, packLen);
            if (_SentPack(no, sentPackBuf, packLen, etx, timeout) != 0) {
                Log.d("RKMS_Injection&Switch", "1.0.3.0304--SentMSG:send pack fail");
                return 1;
            }
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--SentMSG:send pack done");
            curIdx += packLen;
            rLen -= packLen;
            byte[] nackBuf = new byte[2048];
            int[] NackLen = new int[1];


            Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvNack begin----");
            byte result = 1;
            // The reply wait uses a fixed 120000 ms, not the caller's timeout.
            if (_RecvPack(nackBuf, NackLen, 120000) != 0) {
                Log.d("RKMS_Injection&Switch", "1.0.3.0304get NACK fail!");
                result = 1;
            } else {
                Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvNack:RecvNack success");
                // Reads the field set by _RecvPack, not the local etx above; a valid reply is one
                // ETX packet with payload 0x90 then 0x06 (ACK) or 0x15 (NAK).
                if (this.etx != 3) {
                    Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvNack:the etx is wrong when recieve nack!");
                    result = 1;
                } else {
                    this.etx = 0;
                    Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvNack:the etx is right when recieve nack!");
                    if (NackLen[0] != 2) {
                        Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvNack:the length of nack is wrong!");
                        result = 1;
                    } else {
                        Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvNack:the length of nack is right!");
                        if (nackBuf[0] != (byte) 0x90) {
                            Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvNack:the nack is wrong!");
                            result = 1;
                        } else {
                            Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvNack:the nack is right!");
                            if (nackBuf[1] == 6) {
                                Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvNack:ACK!");
                                result = 0;
                            } else if (nackBuf[1] == 21) {
                                Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvNack:NAK!");
                                // Logged apart, but any nonzero result becomes 1 below, so a NAK
                                // also returns 1.
                                result = ReturnCode.EM_RETURN_NAK;
                            } else {
                                Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvNack:recieve error!");
                                result = 1;
                            }
                        }
                    }
                }
            }

            if (result != 0) {
                Log.d("RKMS_Injection&Switch", "1.0.3.0304--SentMSG:recv nack fail");
                return 1;
            }
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--SentMSG:recv nack success");
            no++;
        }

        return 0;
    }

    /**
     * Reads one packet from the ring buffer, checking STX, version, length range and check byte,
     * and puts the payload in result and its length in dataLen[0]; returns 0 only when the end
     * byte is ETX or ETB, else 1. Each _RecvData call gets the full timeout.
     */
    private byte _RecvPack(byte[] result, int[] dataLen, int timeout) {

        byte ret = 1;
        byte temp = 0;
        byte lrc = 0;
        byte[] tempbyte = new byte[4096];
        byte[] outBuffer = new byte[1];

        Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvPack begin---");
        if (_RecvData(tempbyte, 1, timeout) != 0 || tempbyte[0] != 2) {
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvPack:get STX fail");
            return 1;
        }

        if (_RecvData(tempbyte, 1, timeout) != 0 || tempbyte[0] != 1) {
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvPack:get version fail");
            return 1;
        }

        // The frame number is read and discarded.
        if (_RecvData(tempbyte, 2, timeout) != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvPack:get frame No fail");
            return 1;
        }
        // 获取帧数据长度
        if (_RecvData(tempbyte, 2, timeout) != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvPack:get data fiel length fail");
            return 1;
        }

        // The nibble sum equals the unsigned low byte, so this is hi * 256 + lo: bytes 0x01 0x2C
        // give 256 + 12 + 32 = 300; tempbyte[0] is signed, so a high byte of 0x80 or more gives a
        // negative length that the next check rejects.
        dataLen[0] = tempbyte[0] * 0x100 + (tempbyte[1] & 0x0F) + ((tempbyte[1] >> 4) & 0x0F) * 0x10;
        temp = (byte) (tempbyte[0] ^ tempbyte[1]);
        if (dataLen[0] < 0 || dataLen[0] > tempbyte.length || dataLen[0] > result.length) {
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvPack:data fiel length is wrong!");
            return 1;
        }
        if (_RecvData(tempbyte, dataLen[0], timeout) != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvPack:get data fiel fail");
            return 1;
        }

        // Same rule as in _SentPack: the received check byte must equal lenHi ^ lenLo ^ LRC(data).
        temp = (byte) (temp ^ _CalcLRC(tempbyte, dataLen[0]));
        if (_RecvData(outBuffer, 1, timeout) != 0 || outBuffer[0] != temp) {
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvPack:lrc fail");
            return 1;
        }
        // The payload is copied before the end byte is read, so result holds data even when a bad
        // end byte makes this return 1.
        System.arraycopy(tempbyte, 0, result, 0, dataLen[0]);
        if (_RecvData(outBuffer, 1, timeout) != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvPack:get etx fail");
            return 1;
        }
        etx = outBuffer[0];
        if ((etx == 23) || (etx == 3)) {
            ret = 0;
        } else {
            etx = 0;
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvPack:etx is wrong!");
        }
        return ret;
    }

    /**
     * Waits until len bytes are buffered, then copies them from the ring buffer.
     */
    private byte _RecvData(byte[] pData, int len, int timeout) {
        String destr = "";
        while (true) {
            // Checked and reset under the lock onReceive holds, so a chunk that arrives meanwhile
            // always opens the gate.
            synchronized (this) {
                // Unread count wraps around the 6144-byte buffer, e.g. wp 10 and rp 6140 give 14;
                // the loop ends once len bytes are there.
                if ((wp - rp + recvBuffer.length) % recvBuffer.length >= len)
                    break;
                recvSignaled = false;
                recvReady.close();
            }
            // The timeout covers each wait, not the whole call, so a series of small chunks can
            // keep it waiting longer than timeout in total; one timed-out wait returns
            // EM_RETURN_TIMEOUT.
            boolean blkret = recvReady.block(timeout);
            if (!blkret) {
                Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvData:blok fail");
                return ReturnCode.EM_RETURN_TIMEOUT;
            } else {
                Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvData:blok end");
            }
        }
        // Copies outside the lock; this loop moves only rp, and onReceive moves only wp.
        for (int i = 0; i < len; i++) {
            pData[i] = recvBuffer[rp++];
            if (rp > recvBuffer.length - 1) {
                rp = 0;
            }
            destr = destr + (Integer.toHexString(pData[i] & 0xff)) + ",";
        }

        Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvData:the getting data:" + destr + "recvlen:" + Integer.toString(len));

        return 0;
    }

    /**
     * Reads packets until one ends in ETX, appending each payload to recvData and answering each
     * with ACK payload {0x90, 0x06} as packet 1; returns 1 if a read or an ACK send fails, leaving
     * the payloads appended so far.
     */
    private byte _RecvMSG(List<Byte> recvData, int timeout) {

        byte temp1 = 1;
        byte[] depack = new byte[4096];
        int[] plen = new int[1];

        Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvMSG begin--");
        while (true) {
            if (_RecvPack(depack, plen, timeout) != 0) {
                Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvMSG:recieve MSG fail!");
                return 1;
            }

            for (int i = 0; i < plen[0]; i++) {
                recvData.add(depack[i]);
            }
            byte[] sentBuf = new byte[2048];
            byte temp = 6;
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--SentNACK begin--flag(0x06-ACK;0x15-NAK):" + Integer.toHexString(temp));
            sentBuf[0] = (byte) 0x90;
            sentBuf[1] = 6;
            // The ACK send waits a fixed 120000 ms, not the caller's timeout.
            if (_SentPack((short) 1, sentBuf, 2, (byte) 3, 120000) != 0) {
                Log.d("RKMS_Injection&Switch", "1.0.3.0304--SentNACK:sent NACK fail!");
                temp1 = 1;
            } else
                temp1 = 0;
            if (temp1 != 0) {
                Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvMSG:sent NACK fail!");
                return temp1;
            } else {
                Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvMSG:send nack ok");

                // etx was set by the _RecvPack call above; ETB (23) keeps the loop going.
                if (etx == 3) {
                    Log.d("RKMS_Injection&Switch", "1.0.3.0304--RecvMSG:done");
                    break;
                } else
                    etx = 0;
            }
        }
        return 0;
    }

    /**
     * Sends sentlen bytes of sentData, then collects the whole reply into RecvData, which is
     * appended to, not cleared; returns the first nonzero code from either step, else 0.
     */
    public byte SentRecvMSG(byte[] sentData, int sentlen, int timeout, List<Byte> RecvData) {
        Log.d("RKMS_Injection&Switch", "1.0.3.0304--SentRecvMSG begin--len=" + Integer.toString(sentlen));
        byte result = _SentMSG(sentData, sentlen, timeout);
        if (result != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--SentRecvMSG sent data fail!");
            return result;
        }

        result = _RecvMSG(RecvData, timeout);
        if (result != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--SentRecvMSG:receive data fail!");
            return result;
        }

        return 0;
    }

    /**
     * Blocks until a download callback fires, or returns 2 after 10 minutes; failure returns the
     * low byte of the error code, so a code that is a multiple of 256 reads as success.
     */
    public byte EA_UNSDownload(String filepath) {
        byte result = 0;

        Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_UNSDSownload begin----");
        // Reset first, so a gate or a result left by an earlier send or download cannot answer
        // for this one.
        downloadComplete = false;
        sendDone.close();
        mManager.downLoad(filepath, this);
        if (!sendDone.block(600000)) {
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_UNSDSownload:UNS file download timeout");
            result = ReturnCode.EM_RETURN_TIMEOUT;
        } else if (!downloadComplete) {
            Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_UNSDSownload:UNS file download fail;error code" + Integer.toString(downloadErrorCode));
            result = (byte) downloadErrorCode;
        }

        return result;
    }
    /**
     * Same version string that prefixes this class's log messages.
     */
    public static String getLibVersion() {
        return "1.0.3.0304";
    }
}
