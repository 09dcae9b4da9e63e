/*
 * Runs a session that relays certificates, random values, hashes and signatures between a device
 * reached through DataTransfer.SentRecvMSG and a remote server reached over a TCP socket.
 * InjectionJob drives it: a handshake over the device link yields the server's address, and then
 * three rounds run in fixed order (PEDIS/PEDIS2, a repeated PEDKS/PEDKS2, then PEDVS/PEDVS2). In
 * each round the first flow builds a bracketed tag-and-value text message from device answers.
 * InjectionJob sends it to the server and reads the bracketed reply, and the second flow feeds the
 * reply's tags back to the device. Shared fields carry state between the steps: sendBuffer and
 * sendLength hold the outgoing message, recvBuffer holds the reply that getTagValue searches,
 * deviceRandom holds the device random for the hash built in the second half of a round, and
 * remainLen keeps the PEDKS loop going.
 */
package com.example.rkmssrc;

import android.annotation.SuppressLint;
import android.os.StrictMode;
import android.util.Log;

import com.landicorp.emv.comm.api.CommunicationManagerBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fields persist across InjectionJob calls; each flow or read loop resets the state it reads
 * (sendLength, recvBuffer, remainLen) before using it.
 */
public class RKMSInjection {
	/**
	 * Set by openSocket and released by closeSocket; InjectionJob opens the socket after a
	 * successful handshake and closes it on every later failure path and on success.
	 */
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	/**
	 * Outgoing server message, written from index 0 up to sendLength; each of runPedisFlow,
	 * runPedksFlow and runPedvsFlow restarts it with '[' and appendTlv grows it with Arrays.copyOf
	 * when a tag would not fit, so 6 KiB is only the starting size.
	 */
	private byte[] sendBuffer = new byte[6 * 1024];
	/**
	 * Number of valid bytes in sendBuffer; InjectionJob sends exactly this many bytes after a flow
	 * returns 0.
	 */
	private int sendLength = 0;

	/**
	 * Text of the server's current reply, accumulated by readFromRkms and cleared by InjectionJob
	 * before each read loop; getTagValue and mapErrorCode read tags only from here.
	 */
	private String recvBuffer = "";

	/**
	 * Device random kept between the two halves of a round: runPedksFlow and runPedvsFlow fill it
	 * and refuse more than 10 bytes, and runPedks2Flow and runPedvs2Flow copy deviceRandomLen
	 * bytes of it into the data they hash.
	 */
	private byte[] deviceRandom = new byte[10];
	private int deviceRandomLen = 0;

	/**
	 * Carries every device command through SentRecvMSG; InjectionJob must set its mManager before
	 * any flow runs. In each reply list the code reads index 1 as the status byte and takes the
	 * payload from index 2 on.
	 */
	private DataTransfer dataTransfer = new DataTransfer();// bluetooth's io
															// manager

	private String devGroupName = "";
	/**
	 * Filled from the handshake reply in InjectionJob and used to open the socket; GetIP and
	 * GetPort expose the host and port.
	 */
	private String remoteIp = "";
	private int remotePort = 0;
	/**
	 * Set by runPedks2Flow from the server's KN tag; InjectionJob clears it before the PEDKS loop
	 * and repeats the loop while it is non-zero.
	 */
	private int remainLen = 0;

	// send Device Verify Sign
	private byte startVerifySign(byte[] data, int len) {
		// This local buffer shadows the sendBuffer field, so sending a device command leaves the
		// server message being built untouched. The frame is two header bytes followed by len
		// bytes of data, and only len + 2 bytes are sent; data must hold at least len bytes.
		byte[] sendBuffer = new byte[len + 256];
		byte ret = 0;
		List<Byte> recvVerifySign = new ArrayList<Byte>();

		Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIStartVerifySign begin--");

		sendBuffer[0] = 0x42;
		sendBuffer[1] = 0;
		System.arraycopy(data, 0, sendBuffer, 2, len);
		// Returns 1 when the transfer itself fails, otherwise the device status byte at index 1 of
		// the reply, so 0 means the device accepted the signature.
		if (dataTransfer.SentRecvMSG(sendBuffer, len + 2, 35000,
				recvVerifySign) != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIStartVerifySign:sent command fail");
			ret = 1;
		} else if (recvVerifySign.get(1) != 0)// step2 = 0
		{
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIStartVerifySign:verifysign fail!");
			ret = recvVerifySign.get(1);
		}
		return ret;
	}

	// get Device certs
	private byte getDeviceCert(byte cerType, byte[] data, int[] len) {
		// Asks the device for the certificate selected by cerType and copies the reply payload
		// (reply bytes 2 onward) into data, reporting its length through len[0].
		byte ret = 0;
		byte[] buffer1 = new byte[3];
		List<Byte> recvbuffer1 = new ArrayList<Byte>();// from RP75X

		Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetDeviceCert begin--");
		buffer1[0] = 0x42;
		buffer1[1] = 0x03;
		buffer1[2] = cerType;

		if (dataTransfer.SentRecvMSG(buffer1, 3, 35000, recvbuffer1) != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetDeviceCert:devicecert fail");
			ret = 1;
		} else {
			ret = recvbuffer1.get(1);// step2 ret code
			// A payload longer than data is refused with 1 rather than copied; the check runs only
			// when the status is 0.
			if (ret == 0 && recvbuffer1.size() - 2 > data.length) {
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetDeviceCert:devicecert length error");
				ret = 1;
			}
			if (ret == 0) {
				for (int i = 2; i < recvbuffer1.size(); i++)
					data[i - 2] = recvbuffer1.get(i);// get cert
			}

			// len[0] is written whenever the transfer succeeds, even when the status was non-zero
			// and nothing was copied, and it is left untouched when SentRecvMSG fails. Example: a
			// 5-element reply {x, 0, a, b, c} copies a, b, c and sets len[0] = 3.
			len[0] = recvbuffer1.size() - 2;
		}
		return ret;
	}

	// send Return Code to Device
	private byte sendRetCode(byte codeType) {
		// Reports codeType to the device and returns 1 on transfer failure, otherwise the device's
		// status byte. The second-half flows call it with 0 on a positive server answer and with a
		// non-zero code when a reply tag is missing or negative; many of those calls ignore the
		// result.
		byte ret = 0;
		List<Byte> recvRetcode = new ArrayList<Byte>();
		byte[] buffer3 = new byte[3];

		Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKISendRetCode begin--");
		buffer3[0] = 0x42;
		buffer3[1] = 0x0A;
		buffer3[2] = codeType;

		if (dataTransfer.SentRecvMSG(buffer3, 3, 35000, recvRetcode) != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKISendRetCode:sent return code fail");
			ret = 1;
		} else {
			ret = recvRetcode.get(1);// step2 ret = 0
			if (ret == 0)
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKISendRetCode:done");
		}
		return ret;
	}

	// send RKMS certs to Device
	private byte sendRkmsCert(byte cerType, byte[] data, int len) {
		// The frame is four header bytes (0x42, 0x04, cerType, 0) followed by the certificate, so
		// len + 4 bytes are sent; runPedis2Flow calls it with type 0 for the CD value and then
		// with type 1 for the CC value.
		byte[] sendBuffer = new byte[len + 256];
		List<Byte> recvRKMSCert = new ArrayList<Byte>();
		byte ret = 0;

		Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKISendRKMSCert begin--");
		sendBuffer[0] = 0x42;
		sendBuffer[1] = 0x04;
		sendBuffer[2] = cerType;
		sendBuffer[3] = 0x00;

		System.arraycopy(data, 0, sendBuffer, 4, len);
		if (dataTransfer.SentRecvMSG(sendBuffer, len + 4, 35000, recvRKMSCert) != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKISendRKMSCert: sent RKMS cert fail!");
			ret = 1;
		} else {
			ret = recvRKMSCert.get(1);// step2
		}
		return ret;
	}

	// request device Hash
	private byte hashData(byte hashType, byte[] data, int len) {
		// Sends data for the device to hash under hashType (3 from runPedks2Flow, 5 from
		// runPedvsFlow's partner runPedvs2Flow). The header puts a 0 before the type, whereas
		// sendRkmsCert puts it after. Only the status byte reaches the caller; no hash bytes from
		// the reply are returned.
		byte ret = 0;
		byte[] sendBuffer = new byte[len + 256];
		List<Byte> recvhash = new ArrayList<Byte>();

		Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIHashData begin--");
		sendBuffer[0] = 0x42;
		sendBuffer[1] = 0x01;
		sendBuffer[2] = 0x00;
		sendBuffer[3] = hashType;

		System.arraycopy(data, 0, sendBuffer, 4, len);
		if (dataTransfer.SentRecvMSG(sendBuffer, len + 4, 35000, recvhash) != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIHashData: sent hash fail!");
			ret = 1;
		} else {
			ret = recvhash.get(1);// step2 ret code
		}
		return ret;
	}

	// get device Random
	private byte getDeviceRandom(byte[] data, int[] len) {
		// Unlike getDeviceCert, this checks for a reply shorter than two elements before reading
		// the status, and the length check runs whatever the status. Callers further cap the
		// result at deviceRandom's 10 bytes.
		byte[] buffer1 = new byte[3];
		List<Byte> recvbuffer1 = new ArrayList<Byte>();
		byte ret = 0;

		Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetDeviceRandom begin--");
		buffer1[0] = 0x42;
		buffer1[1] = 0x06;
		buffer1[2] = 0x04;

		if (dataTransfer.SentRecvMSG(buffer1, 3, 35000, recvbuffer1) != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetDeviceRandom:get device random fail!");
			ret = 1;
		} else {
			if (recvbuffer1.size() < 2 || recvbuffer1.size() - 2 > data.length) {
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetDeviceRandom:device random length error");
				ret = 1;
			} else
				ret = recvbuffer1.get(1);// step2 ret code
			if (ret == 0) {
				for (int i = 2; i < recvbuffer1.size(); i++)
					data[i - 2] = recvbuffer1.get(i);
			}
			// With a one-element reply len[0] becomes -1 while ret is 1, so callers must check ret
			// before using the length.
			len[0] = recvbuffer1.size() - 2;
		}
		return ret;
	}

	// send signtype and get sign Data
	private byte getSignData(byte signType, byte[] data, int[] len) {
		// Fetches sign data of type signType (2 from runPedksFlow, 4 from runPedvsFlow); the copy
		// and length rules match getDeviceCert, and callers hex-encode the result into the KA tag.
		byte ret = 0;
		byte[] buffer1 = new byte[3];
		List<Byte> recvbuffer1 = new ArrayList<Byte>();

		Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetSignData begin--");
		buffer1[0] = 0x42;
		buffer1[1] = 0x07;
		buffer1[2] = signType;

		if (dataTransfer.SentRecvMSG(buffer1, 3, 35000, recvbuffer1) != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetSignData:get sign data fail");
			ret = 1;
		} else {
			ret = recvbuffer1.get(1);// step2 ret code
			if (ret == 0 && recvbuffer1.size() - 2 > data.length) {
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetSignData:sign data length error");
				ret = 1;
			}
			if (ret == 0) {
				for (int i = 2; i < recvbuffer1.size(); i++)
					data[i - 2] = recvbuffer1.get(i);
			}
			len[0] = recvbuffer1.size() - 2;
		}
		return ret;
	}

	// send RKMS random data
	private byte sendRkmsRandom(byte[] data, int len) {
		// Passes the server's random to the device. A transfer failure returns 4 here, while the
		// other device helpers return 1, so callers see a distinct code for this step.
		byte[] buffer6 = new byte[len + 256];
		List<Byte> recvbuffer6 = new ArrayList<Byte>();
		byte ret = 0;

		Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKISendRKMSRandom begin--");
		buffer6[0] = 0x42;
		buffer6[1] = 0x0B;

		System.arraycopy(data, 0, buffer6, 2, len);
		if (dataTransfer.SentRecvMSG(buffer6, len + 2, 35000, recvbuffer6) != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKISendRKMSRandom:sent RD-RKMS fail");
			ret = 4;
		} else {
			ret = recvbuffer6.get(1);// step2
		}

		return ret;
	}

	// Get Algorithm Info. in index PEDIS
	private byte runPedisFlow() {
		byte ret = 0;
		byte tagVal = 0;
		byte[] tagBuffer = new byte[512];
		byte[] recvAlgrithminfo = new byte[2048];
		int[] recvAlgrithminfoLen = new int[1];

		// Starts a fresh outgoing message. Resetting sendLength discards anything left from an
		// earlier round, and the text begins "[AOPEDI;VS2;", with each tag followed directly by
		// its value and closed by ';'.
		sendLength = 0;
		sendBuffer[sendLength++] = '[';
		appendTlv("AO", "PEDI");
		appendTlv("VS", "2");

		// buffer1change holds the reply payload at the same offsets as the reply list (payload
		// from index 2), and the arraycopy below shifts it down to index 0 of recvAlgrithminfo.
		byte[] buffer1 = new byte[2];
		List<Byte> recvbuffer1 = new ArrayList<Byte>();
		byte[] buffer1change = new byte[512];

		Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetAlgrithminfo begin--");
		buffer1[0] = 0x42;
		buffer1[1] = 0x0C;
		if (dataTransfer.SentRecvMSG(buffer1, 2, 35000, recvbuffer1) != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetAlgrithminfo:sent command fail");
			ret = 1;
		} else {
			ret = recvbuffer1.get(1);// step2
			// The copy reads size() bytes from offset 2 of the 512-byte buffer, so size() + 2 must
			// not exceed 512. Example: a 100-element reply copies 98 payload bytes followed by two
			// zero bytes.
			if (ret == 0 && recvbuffer1.size() + 2 > buffer1change.length) {
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetAlgrithminfo:length error");
				ret = 1;
			}
			if (ret == 0) {
				for (int i = 2; i < recvbuffer1.size(); i++)
					buffer1change[i] = recvbuffer1.get(i);
				System.arraycopy(buffer1change, 2, recvAlgrithminfo, 0,
						recvbuffer1.size());
			}
			// The length excludes the two header bytes and, as in getDeviceCert, is set even when
			// the status is non-zero.
			recvAlgrithminfoLen[0] = recvbuffer1.size() - 2;
		}
		if (ret == 0) {
			// The group name goes in first; then the device's tag-length-value list is translated
			// into message tags.
			appendTlv("DG", devGroupName);
			boolean rkmsCertSupport = false;
			int len;
			int i = 0;
			// Each entry is a tag byte, a length byte and that many value bytes. The loop ends
			// with success only when fewer than two bytes remain; an unknown tag, or a known tag
			// with length 0, falls out of the while and returns EM_General_TLVTagErr. Example:
			// payload {0x03, 0x01, '1'} appends RF1, and then i = 3 leaves no room for another
			// entry, so the certificates are fetched.
			do {
				// all TLVs parsed: append the device certs
				if (i + 1 >= recvAlgrithminfoLen[0]) {
					// At least one 0x03 entry must have been seen, or the round stops with
					// EM_General_NotHaveRF before any certificate is read.
					if (!rkmsCertSupport)// do not have RKMS cert which has
											// ability to encrypt and
											// decrypt
					{
						Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS:do not have RKMS cert return method");
						return ReturnCode.EM_General_NotHaveRF;
					}
					// The certificate calls reuse recvAlgrithminfo and its length; the list is no
					// longer read once this branch is reached, because the branch always returns.
					// The encrypt certificate ('1') goes into CC and the sign certificate ('0')
					// into CD.
					ret = getDeviceCert((byte) '1', recvAlgrithminfo,
							recvAlgrithminfoLen);// get Device's Encrypt
													// cert
					if (ret != 0) {
						Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS:EA_RKIGetDeviceCert encrypt cert error!");
						return ret;
					}
					appendTlv("CC", bytesToHex(recvAlgrithminfo,
							recvAlgrithminfoLen[0]));
					ret = getDeviceCert((byte) '0',
							recvAlgrithminfo, recvAlgrithminfoLen);// get
																	// Device's
																	// Sign
																	// cert
					if (ret != 0) {
						Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS:EA_RKIGetDeviceCert sign cert error!");
						return ret;
					}
					appendTlv("CD",
							bytesToHex(recvAlgrithminfo,
									recvAlgrithminfoLen[0]));
					appendTlv("CE", "1");
					// The closing ']' fits because appendTlv always leaves one spare byte;
					// InjectionJob sends the message only when this flow returns 0.
					sendBuffer[sendLength++] = ']';
					return ret;
				}
				tagVal = recvAlgrithminfo[i++];
				// The length byte is signed, so values above 127 read as negative and are refused
				// by the check below, as is a length past the payload length.
				len = recvAlgrithminfo[i++];
				if (len < 0 || len > recvAlgrithminfoLen[0]) {
					Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS:TLV length error!");
					return 1;
				}

				// Because len is between 0 and 127, the value always fits the 512-byte tagBuffer.
				System.arraycopy(recvAlgrithminfo, i, tagBuffer, 0, len);
				i += len;

				switch (tagVal) {
				case 0x01:
					break;

				case 0x02:
					Log.d("", "");
					// Only the first value byte is examined: '1' gives RG1 and anything else gives
					// RG0.
					if (tagBuffer[0] == '1')
						appendTlv("RG", "1");
					else
						appendTlv("RG", "0");
					break;

				case 0x03:
					// rkmsCertSupport is set whatever the value, so a 0x03 entry carrying '0'
					// still lets the certificate step run.
					if (tagBuffer[0] == '1') // supported
						appendTlv("RF", "1");
					else
						appendTlv("RF", "0");
					rkmsCertSupport = true;
					break;

				default:
					// Setting len to 0 makes the while condition fail, which is how an unknown tag
					// ends the parse.
					len = 0;
					break;
				}
			} while (len != 0);
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS:TLV Tag error");
			return ReturnCode.EM_General_TLVTagErr;
		} else {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS:get Algrithm info fail!");
		}
		// Reached only when the device info request failed or returned a non-zero status; that
		// status is passed back.
		return ret;
	}

	// Device feed back Algorithm Info. in index PEDIS2
	private byte runPedis2Flow() {
		// Starts at 1, so a missing AN tag or an AN other than Y or N returns 1 after the device
		// is told 1.
		byte ret = 1;
		byte[] recvPedi2buffer = new byte[8 * 1024];
		int[] recvPedi2bufferLen = new int[1];

		// The reply is checked in a fixed order (AO, AN, CD, CC, RD), and each device command is
		// sent only if every earlier one succeeded, so the device sees the sign certificate before
		// the encrypt certificate and the random last.
		String msgAO = getTagValue("AO");
		if (msgAO.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS2:can't get code id");
			ret = ReturnCode.EM_RKMS_NotGetCmdTag;
		} else if (msgAO.compareTo("PEDI") != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS2:it's not PEDI");
			sendRetCode((byte) 1);
			// A reply whose AO is not PEDI is passed to mapErrorCode, which turns an ERRO reply's
			// AM code into a return value.
			ret = mapErrorCode(msgAO);
		} else {
			String msgAN = getTagValue("AN");
			if (msgAN.length() == 0) {
				sendRetCode((byte) 1);
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS2:can not get answer code");
			} else if (msgAN.compareTo("Y") != 0) {
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS2:answer code is wrong");
				if (msgAN.compareTo("N") == 0)// error
				{
					sendRetCode(ReturnCode.EM_RKMS_GetANVauleIsN);
					ret = ReturnCode.EM_RKMS_GetANVauleIsN;
				} else
					sendRetCode((byte) 1);
			} else {
				// The device is told 0 before any certificate is forwarded; if that report fails,
				// the flow ends with its status.
				ret = sendRetCode((byte) 0);
				if (ret != 0)
					Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS2:send retcode fail");
				else {
					String msgCD = getTagValue("CD");
					if (msgCD.length() == 0) {
						Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS2:get RKMS(CD) sign cert fail");
						sendRetCode((byte) 1);
						ret = 48;
					} else {
						// CD's hex text is decoded into the 8 KiB buffer; hexToBytes stops at the
						// buffer's end, so at most 16384 hex characters are used.
						hexToBytes(msgCD, recvPedi2buffer, recvPedi2bufferLen);
						ret = sendRkmsCert((byte) 0,
								recvPedi2buffer, recvPedi2bufferLen[0]);
						if (ret != 0)
							Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS2:send RKMS(CD) sign cert fail");
						else {
							String msgCC = getTagValue("CC");
							if (msgCC.length() == 0) {
								sendRetCode((byte) 1);
								Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS2:can not get encrypt cert");
								ret = 49;
							} else {
								hexToBytes(msgCC, recvPedi2buffer,
										recvPedi2bufferLen);
								ret = sendRkmsCert((byte) 1,
										recvPedi2buffer,
										recvPedi2bufferLen[0]);
								if (ret != 0)
									Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS2:sent RKMS cert fail");
								else {
									String msgRD = getTagValue("RD");
									if (msgRD.length() == 0) {
										sendRetCode((byte) 1);
										Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS2:get random data fail");
										ret = ReturnCode.EM_RKMS_RandomNumIsNone;
									} else {
										hexToBytes(msgRD, recvPedi2buffer,
												recvPedi2bufferLen);
										ret = sendRkmsRandom(recvPedi2buffer,
												recvPedi2bufferLen[0]);
										if (ret != 0)
											Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDIS2:send random data fail");
										else
											ret = 0;
									}
								}
							}
						}
					}
				}
			}
		}

		return ret;
	}

	// Get key number in index PEDKS
	private byte runPedksFlow() {
		byte ret = 0;

		byte[] recvpedks = new byte[2048];
		int[] recvpedksLen = new int[1];

		// The message starts "[AOPEDK;FC1;CE1;", then KN, RD and KA are added from three device
		// calls in that order; the message is closed only if all of them succeed.
		sendLength = 0;
		sendBuffer[sendLength++] = '[';
		appendTlv("AO", "PEDK");
		appendTlv("FC", "1");
		appendTlv("CE", "1");

		byte[] bufferKN = new byte[2];
		List<Byte> recvKNbuffer = new ArrayList<Byte>();

		Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetKeyNum begin--");
		bufferKN[0] = 0x42;
		bufferKN[1] = 0x02;

		if (dataTransfer.SentRecvMSG(bufferKN, 2, 35000, recvKNbuffer) != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetKeyNum:get key num fail");
			ret = 1;
		} else {
			ret = recvKNbuffer.get(1); // step2 ret
			// The payload must fit the 2048-byte buffer, which is later reused for the random and
			// the sign data.
			if (ret == 0 && recvKNbuffer.size() - 2 > recvpedks.length) {
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetKeyNum:key num length error");
				ret = 1;
			}
			if (ret == 0) {
				for (int i = 2; i < recvKNbuffer.size(); i++)
					recvpedks[i - 2] = recvKNbuffer.get(i);// get KN(num)
			}
			recvpedksLen[0] = recvKNbuffer.size() - 2;
		}
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS:get key num fail");
		} else {
			// key number
			int iKeyNum = (recvpedks[1] & 0xf)
					+ 16 * ((recvpedks[1] >> 4) & 0xf)
					+ 256
					* (recvpedks[0]);
			// KN is built from the first two payload bytes as 256 times the first byte plus the
			// second byte read as two nibbles. Example: {0x01, 0x2A} gives 256 + 32 + 10 = 298,
			// sent as the text "298".
			appendTlv("KN", Integer.toString(iKeyNum));

			// getDeviceRandom overwrites recvpedks; the key number has already been turned into
			// text, so only the random is needed from here on.
			ret = getDeviceRandom(recvpedks, recvpedksLen);
			// More than 10 bytes would not fit deviceRandom, so such a random is refused with 1.
			if (ret == 0 && recvpedksLen[0] > deviceRandom.length)
				ret = 1;

			if (ret != 0) {
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS:get dev RD fail");
			} else {
				// deviceRandom keeps this value for runPedks2Flow, which hashes it together with
				// the server's random, so it must be stored before the server reply is processed.
				deviceRandomLen = recvpedksLen[0];
				System.arraycopy(recvpedks, 0, deviceRandom, 0,
						recvpedksLen[0]);//copy device  Random
				appendTlv("RD", bytesToHex(recvpedks, recvpedksLen[0]));// device
																		// random
				ret = getSignData((byte) 2, recvpedks, recvpedksLen);

				if (ret != 0) {
					Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS:get sign data fail");
				} else {
					appendTlv("KA", bytesToHex(recvpedks, recvpedksLen[0]));// Sign
					// ']' closes the message only on full success; sendLength then covers the
					// whole text to send.
					sendBuffer[sendLength++] = ']';
					ret = 0;
				}
			}
		}

		return ret;
	}

	// Device feed back message and RAPDU in index PEDKS2
	private byte runPedks2Flow() {
		// Starts at EM_RKMS_ANIsNone, which is what a missing AN tag returns, since that branch
		// assigns no other value.
		byte ret = ReturnCode.EM_RKMS_ANIsNone;
		int[] recvPedks2bufferLen = new int[1];
		byte[] recvPedks2buffer = new byte[8 * 1024];
		// recvKNbuffer collects the data hashed with type 3: two KN bytes, 'Y', the AP and KB
		// bytes, the device random, the server random and a final byte 1.
		byte[] recvKNbuffer = new byte[8 * 1024];

		String msgAO = getTagValue("AO");
		if (msgAO.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:AO[cannot get code id]");
			sendRetCode(ReturnCode.EM_RKMS_NotGetCmdTag);
			ret = ReturnCode.EM_RKMS_NotGetCmdTag;
		} else if (msgAO.compareTo("PEDK") != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:PEDK[code id error]");
			sendRetCode((byte) 1);
			ret = mapErrorCode(msgAO);
		} else {
			String msgKN = getTagValue("KN");
			if (msgKN.length() == 0) {
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:PEDK[code id error]");
				sendRetCode((byte) 1);
				ret = ReturnCode.EM_RKMS_KeyNumIsNone;
			} else {
				// KN also updates remainLen, which decides whether InjectionJob runs another PEDKS
				// round; Integer.parseInt throws NumberFormatException on text that is not a
				// decimal integer.
				int len = Integer.parseInt(msgKN);
				remainLen = len;
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2: RemainLen=" + Integer.toString(len));
				// KN is stored as two bytes in base 100, not base 256: 42 gives {0, 42} and 250
				// gives {2, 50}.
				if (len >= 0 && len < 100) {
					recvKNbuffer[0] = 0;
					recvKNbuffer[1] = (byte) (len & 0xFF);
				} else {
					recvKNbuffer[0] = (byte) ((len) / 100);
					recvKNbuffer[1] = (byte) ((len) % 100);
				}

				String msgAN = getTagValue("AN");
				if (msgAN.length() == 0) {
					Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:AN[cannot get answer code]");
					sendRetCode(ReturnCode.EM_RKMS_ANIsNone);
				} else if (msgAN.compareTo("Y") != 0) {
					Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:answer code is wrong");
					if (msgAN.compareTo("N") == 0)// error
					{
						sendRetCode(ReturnCode.EM_RKMS_GetANVauleIsN);
						ret = ReturnCode.EM_RKMS_GetANVauleIsN;
					} else {
						sendRetCode((byte) 1);
						ret = 1;
					}
				} else {
					// 'Y' is written at index 2 only on a positive answer, which is the only path
					// that reaches the hash.
					recvKNbuffer[2] = 'Y';
					byte ePaySys_InRet = sendRetCode((byte) 0);
					if (ePaySys_InRet != 0) {
						Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:sent return code fail");
						ret = ePaySys_InRet;
					} else {
						String msgAP = getTagValue("AP");
						if (msgAP.length() == 0) {
							Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:AP[cannot get tr34block]");
							sendRetCode((byte) 1);
							ret = ReturnCode.EM_RKMS_TR34BlobIsNone;
						} else {
							String buffer = "";
							buffer = buffer + msgAP;
							// get KB
							String msgKB = getTagValue("KB");
							// Before decoding, the total is checked: 3 leading bytes, half the hex
							// length of AP plus KB, and the device random must fit the 8 KiB hash
							// buffer. Example: 4000 AP and 4000 KB hex characters with a 10-byte
							// random need 3 + 4000 + 10 = 4013 bytes.
							if (msgKB.length() == 0) {
								Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:KB[cannot get asn1kb]");
								sendRetCode((byte) 1);
								ret = ReturnCode.EM_RKMS_TR31BlockIsNone;
							} else if (3 + (msgAP.length() + msgKB.length()) / 2
									+ deviceRandomLen > recvKNbuffer.length) {
								Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:AP/KB length error");
								sendRetCode((byte) 1);
								ret = 53;
							} else {
								buffer = buffer + msgKB;
								Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:KB=" + msgKB);
								// The AP and KB hex strings are joined before decoding, so their
								// bytes land back to back, and they are copied in starting at
								// index 3.
								hexToBytes(buffer, recvPedks2buffer,
										recvPedks2bufferLen);

								System.arraycopy(recvPedks2buffer, 0,
										recvKNbuffer, 3, recvPedks2bufferLen[0]);
								// DataOffset tracks the next free index; for example, 300 AP and
								// KB bytes and a 10-byte random leave it at 3 + 300 + 10 = 313.
								int DataOffset = 3 + recvPedks2bufferLen[0];
								System.arraycopy(deviceRandom, 0,
										recvKNbuffer, DataOffset,
										deviceRandomLen);
								DataOffset += deviceRandomLen;

								// get RKMS random data
								String msgRD = getTagValue("RD");
								// The >= test below leaves at least one free byte after the server
								// random for the trailing 1 written before hashing.
								if (msgRD.length() == 0) {
									Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:RD[cannot not get padding method]");
									sendRetCode((byte) 1);
									ret = ReturnCode.EM_RKMS_RandomNumIsNone;
								} else if (DataOffset + msgRD.length() / 2 >= recvKNbuffer.length) {
									Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:RD length error");
									sendRetCode((byte) 1);
									ret = 50;
								} else {
									hexToBytes(msgRD, recvPedks2buffer,
											recvPedks2bufferLen);// RKMSRandom
									// The server random goes to the device first, and it is
									// appended to the hash data only if the device accepts it.
									ret = sendRkmsRandom(recvPedks2buffer,
											recvPedks2bufferLen[0]);
									if (ret != 0) {
										Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:sent RKMS Random fail");
									} else {
										System.arraycopy(recvPedks2buffer, 0,
												recvKNbuffer, DataOffset,
												recvPedks2bufferLen[0]);
										DataOffset += recvPedks2bufferLen[0];
										String msgCE = getTagValue("CE");
										if (msgCE.length() == 0) {
											Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:CE[cannot get padding method]");
											sendRetCode((byte) 1);
											ret = ReturnCode.EM_RKMS_PadMethodIsNone;
										} else {// padding method
											// Only CE's presence is checked, and its value is not
											// read; the 1 written here makes DataOffset the exact
											// byte count passed to hashData, from index 0 through
											// this byte.
											recvKNbuffer[DataOffset++] = 1;
											ret = hashData((byte) 3,
													recvKNbuffer, DataOffset);
											if (ret != 0) {
												Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:sent HASH fail");
											} else {
												String msgKA = getTagValue("KA");
												if (msgKA.length() == 0) {
													Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:get sign data fail");
													sendRetCode((byte) 1);
													ret = ReturnCode.EM_RKMS_SignedDataIsNone;
												} else {
													hexToBytes(msgKA,
															recvPedks2buffer,
															recvPedks2bufferLen);
													// KA is decoded and handed to the device for
													// verification before any AP or KB frame is sent; a
													// non-zero status stops the flow here.
													ret = startVerifySign(
															recvPedks2buffer,
															recvPedks2bufferLen[0]);
													if (ret != 0) {
														Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:KA[verifysign fail]");
													} else {
														byte[] sendbuffer2 = null;
														List<Byte> recvbuffer2 = null;

														// AP is decoded again on its own because
														// recvPedks2buffer has since been overwritten by RD
														// and KA.
														hexToBytes(
																msgAP,
																recvPedks2buffer,
																recvPedks2bufferLen);

														// send EncTK
														sendbuffer2 = new byte[recvPedks2bufferLen[0]
																+ 256];
														recvbuffer2 = new ArrayList<Byte>();

														Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKISendEncTK begin--");
														// The frame is 0x42, 0x08 and then the AP bytes; KB
														// follows in a 0x09 frame only if this one returns
														// status 0.
														sendbuffer2[0] = 0x42;
														sendbuffer2[1] = 0x08;
														System.arraycopy(
																recvPedks2buffer,
																0,
																sendbuffer2,
																2,
																recvPedks2bufferLen[0]);
														if (dataTransfer
																.SentRecvMSG(
																		sendbuffer2,
																		recvPedks2bufferLen[0] + 2,
																		35000,
																		recvbuffer2) != 0) {
															Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKISendEncTK:sent command fail!");
															ret = 1;
														} else {
															// step2
															ret = recvbuffer2
																	.get(1);
														}
														if (ret != 0) {
															Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:sent EncTK fail");
														} else {
															// KB is decoded last; a zero status on its frame
															// ends the round with 0.
															hexToBytes(
																	msgKB,
																	recvPedks2buffer,
																	recvPedks2bufferLen);

															// send Enckey
															sendbuffer2 = new byte[recvPedks2bufferLen[0]
																	+ 256];
															recvbuffer2 = new ArrayList<Byte>();

															Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKISendEnckey begin--");
															sendbuffer2[0] = 0x42;
															sendbuffer2[1] = 0x09;

															System.arraycopy(
																	recvPedks2buffer,
																	0,
																	sendbuffer2,
																	2,
																	recvPedks2bufferLen[0]);

															if (dataTransfer
																	.SentRecvMSG(
																			sendbuffer2,
																			recvPedks2bufferLen[0] + 2,
																			35000,
																			recvbuffer2) != 0) {
																Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKISendEnckey:send enckey fail");
																ret = 1;
															} else {
																// step2
																ret = recvbuffer2
																		.get(1);
															}

															if (ret != 0) {
																Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDKS2:sent Enckey fail");
															} else
																ret = 0;
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}

	// get KV and Sign in index PEDVS
	private byte runPedvsFlow() {
		byte[] recvPedvsbuffer = new byte[2048];
		int[] recvPedvsbufferLen = new int[1];
		byte ret = 0;

		// The message starts "[AOPEDV;CE1;" and gains RD, KV and KA in that order.
		sendLength = 0;
		sendBuffer[sendLength++] = '[';
		appendTlv("AO", "PEDV");
		appendTlv("CE", "1");

		ret = getDeviceRandom(recvPedvsbuffer, recvPedvsbufferLen);
		// Same 10-byte cap as in runPedksFlow, because deviceRandom is reused by runPedvs2Flow.
		if (ret == 0 && recvPedvsbufferLen[0] > deviceRandom.length)
			ret = 1;
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS:get dev RD fail");
		} else {
			// Stored for runPedvs2Flow, which hashes it together with the server's random.
			deviceRandomLen = recvPedvsbufferLen[0];
			System.arraycopy(recvPedvsbuffer, 0, deviceRandom, 0,
					recvPedvsbufferLen[0]);
			appendTlv("RD", bytesToHex(recvPedvsbuffer, recvPedvsbufferLen[0]));

			byte[] buffer2 = new byte[2];
			List<Byte> recvbuffer2 = new ArrayList<Byte>();

			Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetKV begin--");
			buffer2[0] = 0x42;
			buffer2[1] = 0x0D;

			// The KV request is a bare two-byte frame; its payload is checked against the
			// 2048-byte buffer and hex-encoded into the KV tag.
			if (dataTransfer.SentRecvMSG(buffer2, 2, 35000, recvbuffer2) != 0) {
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetKV:get kv fail");
				ret = 1;
			} else {
				ret = recvbuffer2.get(1); // step2 ret code
				if (ret == 0 && recvbuffer2.size() - 2 > recvPedvsbuffer.length) {
					Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKIGetKV:kv length error");
					ret = 1;
				}
				if (ret == 0) {
					for (int i = 2; i < recvbuffer2.size(); i++)
						recvPedvsbuffer[i - 2] = recvbuffer2.get(i);
				}
				recvPedvsbufferLen[0] = recvbuffer2.size() - 2;
			}
			if (ret != 0) {
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS:get KV fail!");
			} else {
				appendTlv("KV",
						bytesToHex(recvPedvsbuffer, recvPedvsbufferLen[0]));

				// getSignData reuses recvPedvsbuffer, so KV must already be encoded into the
				// message before this call.
				ret = getSignData((byte) 4, recvPedvsbuffer,
						recvPedvsbufferLen);// get sign data
				if (ret != 0) {
					Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS:get sign data fail");
				} else {
					appendTlv("KA",
							bytesToHex(recvPedvsbuffer, recvPedvsbufferLen[0]));// Sign
					sendBuffer[sendLength++] = ']';
					ret = 0;
				}
			}
		}

		return ret;
	}

	// Device feed back message in index PEDVS2 and complete the injection
	private byte runPedvs2Flow() {
		// Starts at 1, so a BB value other than Y or N returns 1 after the device is told 1.
		byte ret = 1;

		byte[] recvPedvs2buffer = new byte[2048];
		int[] recvPedvs2bufferLen = new int[1];
		// Holds the data hashed with type 5: 'Y', the device random, the server random and a
		// trailing 1.
		byte[] recvPedvs2Tempbuffer = new byte[1024];

		String msgAO = getTagValue("AO");
		if (msgAO.length() == 0) {
			sendRetCode(ReturnCode.EM_RKMS_NotGetCmdTag);
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS2:cannot get code id");
			ret = ReturnCode.EM_RKMS_NotGetCmdTag;
		} else if (msgAO.compareTo("PEDV") != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS2:cod id is not PEDV");
			sendRetCode((byte) 1);
			ret = mapErrorCode(msgAO);
		} else {
			// In this reply the answer tag is BB rather than AN.
			String msgBB = getTagValue("BB");
			if (msgBB.length() == 0)
			{
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS2:cannot get return code");
				sendRetCode(ReturnCode.EM_RKMS_BBIsNone);
				ret = ReturnCode.EM_RKMS_BBIsNone;
			} else if (msgBB.compareTo("Y") != 0) {
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS2:answer code is error!");
				if (msgBB.compareTo("N") == 0) {
					sendRetCode(ReturnCode.EM_RKMS_GetANVauleIsN);
					ret = ReturnCode.EM_RKMS_GetANVauleIsN;
				} else
					sendRetCode((byte) 1);
			} else {
				recvPedvs2Tempbuffer[0] = 'Y';
				byte ePaySys_InRet = sendRetCode((byte) 0);
				if (ePaySys_InRet != 0) {
					Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS2:send return code fail");
					ret = ePaySys_InRet;
				} else {
					// The offset starts at 1, after the 'Y'; for example, a 10-byte device random
					// moves it to 11.
					int DataOffset = 1;
					// deviceRandom in buffer
					System.arraycopy(deviceRandom, 0,
							recvPedvs2Tempbuffer, DataOffset, deviceRandomLen);
					DataOffset += deviceRandomLen;

					String msgRD = getTagValue("RD"); // msgRD = RKMS Random
					// RD must leave room for the trailing 1 in the 1024-byte buffer. Example: at
					// offset 11, up to 2024 hex characters (1012 bytes) pass, since 11 + 1012 =
					// 1023 < 1024, and the trailing 1 then lands at index 1023.
					if (msgRD.length() == 0) {
						Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS2:get RKMS RD fail");
						sendRetCode(ReturnCode.EM_RKMS_RandomNumIsNone);
						ret = ReturnCode.EM_RKMS_RandomNumIsNone;
					} else if (DataOffset + msgRD.length() / 2 >= recvPedvs2Tempbuffer.length) {
						Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS2:RKMS RD length error");
						sendRetCode((byte) 50);
						ret = 50;
					} else {
						// Unlike in runPedks2Flow, the server random is not sent to the device
						// here; it only goes into the hash data.
						hexToBytes(msgRD, recvPedvs2buffer,
								recvPedvs2bufferLen);
						// RKMS RD in temp buffer
						System.arraycopy(recvPedvs2buffer, 0,
								recvPedvs2Tempbuffer, DataOffset,
								recvPedvs2bufferLen[0]);
						DataOffset += recvPedvs2bufferLen[0];

						String msgCE = getTagValue("CE");
						if (msgCE.length() == 0) {
							Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS2:CE[cannot get padding method]");
							sendRetCode(ReturnCode.EM_RKMS_PadMethodIsNone);
							ret = ReturnCode.EM_RKMS_PadMethodIsNone;
						} else {
							// Only CE's presence is checked; the trailing 1 makes DataOffset the
							// exact byte count passed to hashData.
							recvPedvs2Tempbuffer[DataOffset++] = 1;
							ret = hashData((byte) 5,
									recvPedvs2Tempbuffer, DataOffset);
							if (ret != 0)
							{
								Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS2:send RKIHashData fail");
							} else {
								String msgKA = getTagValue("KA");
								if (msgKA.length() == 0) {
									Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS2:get sign data fail");
									sendRetCode(ReturnCode.EM_RKMS_SignedDataIsNone);
									ret = ReturnCode.EM_RKMS_SignedDataIsNone;
								} else {
									hexToBytes(msgKA, recvPedvs2buffer,
											recvPedvs2bufferLen);
									ret = startVerifySign(recvPedvs2buffer,
											recvPedvs2bufferLen[0]);
									if (ret != 0) {
										Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS2:sent VerifySign fail");
									} else {
										List<Byte> recvbuffer3 = new ArrayList<Byte>();
										byte[] buffer3 = new byte[3];

										// After the signature check passes, a 0x42, 0x0F, 0 frame
										// is sent, and its status becomes the flow's result;
										// InjectionJob closes the socket on either outcome.
										buffer3[0] = 0x42;
										buffer3[1] = 0x0F;
										buffer3[2] = 0;
										if (dataTransfer.SentRecvMSG(buffer3,
												3, 35000, recvbuffer3) != 0) {
											Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_RKICompleteInject:send CompleteInject command fail");
											ret = 1;
										} else
											ret = recvbuffer3.get(1); // step2  ret = 0

										if (ret != 0)
											Log.d("RKMS_Injection&Switch", "1.0.3.0304--PEDVS2:send CompleteInject command fail");
										else
											ret = 0;
									}
								}
							}
						}
					}
				}
			}
		}

		return ret;
	}

	// set socket
	@SuppressLint("NewApi")
	private byte openSocket(String address, int port) {
		// Returns 0 with socket and both streams set, or 1 after logging when the host cannot be
		// resolved or the connection fails.
		byte ret = 0;
		// Replaces the calling thread's StrictMode policy so that disk and network use on that
		// thread are reported to the log; the connecting Socket constructor below and all later
		// stream calls run on whichever thread called InjectionJob.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();// to open strict mode
		StrictMode.setThreadPolicy(policy);

		try {
			// Socket(String, int) resolves the host and connects before returning, with no timeout
			// set here.
			socket = new Socket(address, port);
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--openSocket:socket open success");
			outputStream = socket.getOutputStream();
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--openSocket:get outputstream success");
			inputStream = socket.getInputStream();
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--openSocket:get inputstream success");
		} catch (UnknownHostException e) {
			ret = 1;
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--openSocket:the ip address is not resolved!");
			e.printStackTrace();
		} catch (IOException e) {
			ret = 1;
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--openSocket:an error occurs while creating the socket");
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--openSocket:" + e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// android device send the PEDI message or other message to RKMS
	private byte sendToRkms(byte[] sendbuffer, int sendLength) {
		// Writes exactly sendLength bytes and flushes; the parameter shadows the field of the same
		// name, and InjectionJob passes the field values. Any IOException gives 1.
		byte ret = 0;

		try {
			outputStream.write(sendbuffer, 0, sendLength);
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--Send2RKMS:write data to stream success");

			outputStream.flush();
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--Send2RKMS:flush stream success");

		} catch (IOException e) {
			ret = 1;
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--Send2RKMS:an error occurs while writing to this stream");
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--Send2RKMS:" + e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	// appends what was read to recvBuffer and returns it, or "error" when nothing was read
	private String readFromRkms() {
		// Makes one read of at most 15 KiB per call; a reply split across packets needs several
		// calls, which InjectionJob makes up to 10 times until the text ends with ']'.
		byte[] recvbuffer = new byte[15 * 1024];
		int recvLen = 0;
		StringBuilder builder = new StringBuilder();

		try {
			// read returns -1 at end of stream, and an exception leaves recvLen at 0; both count
			// as nothing read below.
			recvLen = inputStream.read(recvbuffer, 0, 15 * 1024);
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--ReadfromRKMS:read from stream success:" + Integer.toString(recvLen));
		} catch (IOException e) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--ReadfromRKMS:the stream is closed or another IOException occurs");
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--ReadfromRKMS:" + e.getMessage());
			e.printStackTrace();
		}

		// Each byte becomes one char; bytes 0x80 and above sign-extend to chars from U+FF80 up, so
		// only ASCII text comes through unchanged.
		for (int i = 0; i < recvLen; i++)
			builder.append((char) recvbuffer[i]);

		String result;
		// When nothing is read, the accumulated text is cleared and the marker "error" is
		// returned. Otherwise the new text is appended, so the result is the whole reply so far;
		// for example, "[AOPE" followed by "DI;ANY;]" returns "[AOPEDI;ANY;]".
		if (recvLen <= 0) {
			recvBuffer = "";
			result = "error";
		} else {
			recvBuffer = recvBuffer + builder.toString();
			result = recvBuffer;
		}
		return result;
	}

	// close socket
	private void closeSocket() {
		// Closes the input stream, the output stream and then the socket; an exception from an
		// earlier close skips the later ones. InjectionJob calls it only after openSocket
		// succeeded.
		try {
			inputStream.close();
			outputStream.close();
			socket.close();
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--colseSocket:close socket success");
		} catch (IOException e) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--colseSocket:close socket fail" + e.getMessage());
			e.printStackTrace();
		}
	}

	// bytesToHex
	private static String bytesToHex(byte[] bytes, int len) {
		// Each byte gives two upper-case hex digits, high nibble first; masking with 0x0f after
		// the shift keeps negative bytes in range, so -1 gives "FF" and 0x3A gives "3A". The
		// default branches cannot be reached because the masked value is always 0 to 15, and len 0
		// gives an empty string.
		char ch;
		String retStr = "";
		int ib;
		for (int i = 0; i < len; i++) {
			ib = bytes[i];
			ch = (char) ((ib >> 4) & 0x0f);
			switch (ch) {
			case 0:
				retStr += '0';
				break;
			case 1:
				retStr += '1';
				break;
			case 2:
				retStr += '2';
				break;
			case 3:
				retStr += '3';
				break;
			case 4:
				retStr += '4';
				break;
			case 5:
				retStr += '5';
				break;
			case 6:
				retStr += '6';
				break;
			case 7:
				retStr += '7';
				break;
			case 8:
				retStr += '8';
				break;
			case 9:
				retStr += '9';
				break;
			case 10:
				retStr += 'A';
				break;
			case 11:
				retStr += 'B';
				break;
			case 12:
				retStr += 'C';
				break;
			case 13:
				retStr += 'D';
				break;
			case 14:
				retStr += 'E';
				break;
			case 15:
				retStr += 'F';
				break;
			default:
				break;
			}

			// The low nibble goes through the same digit table.
			ch = (char) (ib & 0x0f);
			switch (ch) {
			case 0:
				retStr += '0';
				break;
			case 1:
				retStr += '1';
				break;
			case 2:
				retStr += '2';
				break;
			case 3:
				retStr += '3';
				break;
			case 4:
				retStr += '4';
				break;
			case 5:
				retStr += '5';
				break;
			case 6:
				retStr += '6';
				break;
			case 7:
				retStr += '7';
				break;
			case 8:
				retStr += '8';
				break;
			case 9:
				retStr += '9';
				break;
			case 10:
				retStr += 'A';
				break;
			case 11:
				retStr += 'B';
				break;
			case 12:
				retStr += 'C';
				break;
			case 13:
				retStr += 'D';
				break;
			case 14:
				retStr += 'E';
				break;
			case 15:
				retStr += 'F';
				break;
			default:
				break;
			}
		}
		return retStr;
	}

	// hexStringToBytes
	private static void hexToBytes(String hexString, byte[] bytes, int[] lenRet) {
		// Decodes pairs of hex digits of either case into bytes and stores the number of whole
		// pairs in lenRet[0]. The first digit sets the byte to its high-nibble value, and the
		// second clears the low nibble and ORs in its value. Example: "3A" gives 48, then 48 | 10
		// = 58.
		char firstChar;
		char secondChar;
		int index = 0;

		for (int i = 0; i < hexString.length(); i++) {
			// Checked before each pair, so at most bytes.length bytes are produced and no write
			// goes past the array.
			if (index >= bytes.length)
				break;
			firstChar = hexString.charAt(i);

			// A character outside 0-9, a-f and A-F matches no case and leaves that half of the
			// byte as it was.
			switch (firstChar) {
			case '0':
				bytes[index] = 0;
				break;
			case '1':
				bytes[index] = 16;
				break;
			case '2':
				bytes[index] = 32;
				break;
			case '3':
				bytes[index] = 48;
				break;
			case '4':
				bytes[index] = 64;
				break;
			case '5':
				bytes[index] = 80;
				break;
			case '6':
				bytes[index] = 96;
				break;
			case '7':
				bytes[index] = 112;
				break;
			case '8':
				bytes[index] = -128;
				break;
			case '9':
				bytes[index] = -112;
				break;
			case 'a':
			case 'A':
				bytes[index] = -96;
				break;
			case 'b':
			case 'B':
				bytes[index] = -80;
				break;
			case 'c':
			case 'C':
				bytes[index] = -64;
				break;
			case 'd':
			case 'D':
				bytes[index] = -48;
				break;
			case 'e':
			case 'E':
				bytes[index] = -32;
				break;
			case 'f':
			case 'F':
				bytes[index] = -16;
				break;
			}
			// ////////////second half//////////////////////
			i++;
			// An odd-length string ends here. The lone last digit has already set bytes[index] to
			// its high nibble, but index is not advanced, so lenRet[0] does not count it; "ABC"
			// yields 0xAB with lenRet[0] = 1.
			if (i == hexString.length())
				break;

			secondChar = hexString.charAt(i);

			switch (secondChar) {

			case '0':
				bytes[index] &= 0xf0;
				break;
			case '1':
				bytes[index] &= 0xf0;
				bytes[index] |= 1;
				break;
			case '2':
				bytes[index] &= 0xf0;
				bytes[index] |= 2;
				break;
			case '3':
				bytes[index] &= 0xf0;
				bytes[index] |= 3;
				break;
			case '4':
				bytes[index] &= 0xf0;
				bytes[index] |= 4;
				break;
			case '5':
				bytes[index] &= 0xf0;
				bytes[index] |= 5;
				break;
			case '6':
				bytes[index] &= 0xf0;
				bytes[index] |= 6;
				break;
			case '7':
				bytes[index] &= 0xf0;
				bytes[index] |= 7;
				break;
			case '8':
				bytes[index] &= 0xf0;
				bytes[index] |= 8;
				break;
			case '9':
				bytes[index] &= 0xf0;
				bytes[index] |= 9;
				break;
			case 'a':
			case 'A':
				bytes[index] &= 0xf0;
				bytes[index] |= 10;
				break;
			case 'b':
			case 'B':
				bytes[index] &= 0xf0;
				bytes[index] |= 11;
				break;
			case 'c':
			case 'C':
				bytes[index] &= 0xf0;
				bytes[index] |= 12;
				break;
			case 'd':
			case 'D':
				bytes[index] &= 0xf0;
				bytes[index] |= 13;
				break;
			case 'e':
			case 'E':
				bytes[index] &= 0xf0;
				bytes[index] |= 14;
				break;
			case 'f':
			case 'F':
				bytes[index] &= 0xf0;
				bytes[index] |= 15;
				break;

			}
			index++;
		}
		lenRet[0] = index;
	}

	// get the value of a tag from the RKMS response
	private String getTagValue(String tag) {
		// Tags other than AO are matched only right after a ';' separator, while AO is searched
		// bare, so its first occurrence anywhere in recvBuffer is used.
		int firstPos;
		if (tag.compareTo("AO") == 0)
			firstPos = recvBuffer.indexOf(tag);
		else
			firstPos = recvBuffer.indexOf(";" + tag);

		// The value runs from just after the tag up to the next ';', and a value with no closing
		// ';' gives "". Example: in "[AOPEDI;ANY;CD0102;]", AO is found at 1 and gives "PEDI", and
		// ";CD" is found at 11, so the value starts at 14 and is "0102". A missing tag also gives
		// "", and callers test for that empty result.
		if (firstPos >= 0) {
			if (tag.compareTo("AO") == 0)
				firstPos += 2;
			else {
				firstPos += 3;
			}
			int i;
			for (i = firstPos; i < recvBuffer.length(); i++) {
				if (recvBuffer.charAt(i) == ';')
					break;
			}
			if (i == recvBuffer.length())
				return "";
			else {
				return recvBuffer.substring(firstPos, i);
			}
		}
		return "";
	}

	// append a tag and its value to the send buffer
	private void appendTlv(String tag, String buffer) {
		// needed counts the two tag characters, the value and the ';', plus one spare byte, so the
		// ']' that the flows write directly after their last appendTlv always fits. Only the first
		// two characters of tag and the low 8 bits of each value char are written. Example: after
		// '[', the call ("AO", "PEDI") leaves "[AOPEDI;" with sendLength 8.
		int needed = sendLength + buffer.length() + 4;
		if (needed > sendBuffer.length)
			sendBuffer = Arrays.copyOf(sendBuffer, needed);
		sendBuffer[sendLength++] = (byte) tag.charAt(0);
		sendBuffer[sendLength++] = (byte) tag.charAt(1);
		for (int i = 0; i < buffer.length(); i++)
			sendBuffer[sendLength++] = (byte) buffer.charAt(i);
		sendBuffer[sendLength++] = ';';
	}

	public byte InjectionJob(CommunicationManagerBase mManager,
			String DevGroupName) {
		// Returns 0 only when every round completes; otherwise it returns the code of the first
		// failing step.
		byte ret = 0;

		dataTransfer.wp = 0;
		dataTransfer.rp = 0;
		// A null or empty group name is refused before the connection is checked; the name becomes
		// the DG tag in the PEDIS message.
		if (DevGroupName == null || DevGroupName.length() == 0)
			return ReturnCode.EM_RKMS_DGLenIsZero;

		// get device group payment name
		devGroupName = DevGroupName;

		// mManager must be connected; it is handed to dataTransfer so that every later SentRecvMSG
		// uses it.
		if (mManager == null || !mManager.isConnected()) {
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:bluetooth is close;mManager == null");
			ret = 1;
		} else {
			dataTransfer.mManager = mManager;// get bluetooth's manager

			byte[] buffer1 = new byte[2];
			List<Byte> recvbuffer1 = new ArrayList<Byte>();
			Log.d("RKMS_Injection&Switch", "1.0.3.0304--shake hand begin--");

			// send shake hand to RP75X
			buffer1[0] = (byte) 0x99;
			buffer1[1] = (byte) 0x30;
			// The handshake frame 0x99, 0x30 differs from the 0x42-prefixed commands; on status 0
			// its payload carries the server address as text, with the host before the first ';'
			// and the port digits after it.
			if (dataTransfer.SentRecvMSG(buffer1, 2, 35000, recvbuffer1) != 0) {
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_ShakeHandhand:shake cmd sent fail");
				ret = 1;
			} else {
				if (recvbuffer1.get(1) == 0)// step2 = 0K
				{
					String ComServerInfo = "";
					for (int i = 2; i < recvbuffer1.size(); i++) {
						ComServerInfo += ((char) recvbuffer1.get(i).byteValue());// get ip and port from RP75X
					}
					// Text before the first ';' becomes remoteIp, and the rest is parsed as the
					// port; Integer.parseInt throws NumberFormatException on non-digits there.
					int index = ComServerInfo.indexOf(";");
					remoteIp = ComServerInfo.substring(0, index);// get ip from
																	// RP75X
					remotePort = Integer
							.parseInt(ComServerInfo.substring(index + 1,
									ComServerInfo.length()));// get port from
																// RP75X
					Log.d("RKMS_Injection&Switch", "1.0.3.0304IP=" + remoteIp + "  Port=" + ComServerInfo.substring(index + 1, ComServerInfo.length()));
				} else {
					Log.d("RKMS_Injection&Switch", "1.0.3.0304--EA_ShakeHandhand:hand shake fail!");
					ret = recvbuffer1.get(1);// step2 ret
				}
			}
			if (ret != 0) {
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:shake hand fail!");
			} else {
				Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:shake hand success!");
				// open a sock connection 
				if (openSocket(remoteIp, remotePort) != 0) {
					Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:InjectionJob:openSocket fail");
					ret = ReturnCode.EM_RKMS_CreateSocketErr;
				} else {
					ret = runPedisFlow();		// send PEDIS and get Rsp Of PEDIS 
					if (ret != 0) {
						closeSocket();
						Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:get data from RP75X fail!");
					} else {
						Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDIS:get data from RP75X success!");
						if (sendToRkms(sendBuffer, sendLength) != 0) {// pass the data get from RP75X to RKMS
							closeSocket();
							Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:send data to RKMS fail!");
							ret = ReturnCode.EM_RKMS_SendPEDIErr;
						} else {
							Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:send data to RKMS success!");
							Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDIS operation success!");
							// recvBuffer is cleared before reading so the reply text starts fresh;
							// the loop stops on "error", on text ending in ']', or after 10 reads.
							// If it stops on "error", recvBuffer is empty and runPedis2Flow
							// returns EM_RKMS_NotGetCmdTag.
							int tryCount = 0;
							recvBuffer = "";
							String recvBuffer1 = "";
							for (tryCount = 0; tryCount < 10; tryCount++)
							{
								recvBuffer1 = readFromRkms();			//get response from RKMS
								if (recvBuffer1.compareTo("error") == 0)
									break;
								else if (recvBuffer1
										.charAt(recvBuffer1.length() - 1) == ']')
									break;
							}
							Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:read data from RKMS success!recvlen:" + Integer.toString(recvBuffer.length()));
							
							// deal with the data got from RKMS 
							ret = runPedis2Flow();		
							if (ret != 0) {
								closeSocket();
								Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDIS2 operation fail!");
							} else {
								Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDIS2 operation success!");
								// remainLen is cleared so that only the KN value read by
								// runPedks2Flow decides whether another key round runs; the loop
								// body always runs at least once.
								remainLen = 0;
								// PEDKS operation 
								do {
									// Each pass rebuilds the PEDKS message with a new key number,
									// device random and sign data, sends it and processes the
									// reply; any failure closes the socket and returns at once.
									ret = runPedksFlow();// to get data from RP75X
									if (ret != 0) {
										closeSocket();
										Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDKS:get data from RP75X fail!");
										return ret;
									} else {
										Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDKS:get data from RP75X success!");
										if (sendToRkms(sendBuffer, sendLength) != 0) {// send data to RKMS
											closeSocket();
											Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDKS:send data to RKMS fail!");
											ret = ReturnCode.EM_RKMS_SendPEDKErr;
											return ret;
										} else {
											Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:send data to RKMS success!");
											Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDKS operation success!");
											int tryCount1 = 0;
											recvBuffer = "";
											String recvBuffer2 = "";

											// get response from RKMS
											for (tryCount1 = 0; tryCount1 < 10; tryCount1++) {
												recvBuffer2 = readFromRkms();
												if (recvBuffer2.compareTo("error") == 0)
													break;
												else if (recvBuffer2.charAt(recvBuffer2.length() - 1) == ']')
													break;
											}

											Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:read data from RKMS success!recvlen:"+ Integer.toString(recvBuffer.length()));

											// deal with the response from RKMS
											ret = runPedks2Flow();
											if (ret != 0) {
												closeSocket();
												Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDKS2:operation fail!");
												return ret;
											}
											Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDKS2:operation success!");
										}
									}

								} while (remainLen != 0);
								
								// PEDVS operation
								ret = runPedvsFlow();		// to get data from RP75X
								// The final round runs once after the key loop; both its failure
								// and success paths close the socket before returning.
								if (ret != 0) {
									closeSocket();
									Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDVS:get data from RP75X fail!");
								} else {
									Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDV:get data from RP75X success!");
									if (sendToRkms(sendBuffer, sendLength) != 0) {// send data to RKMS
										closeSocket();
										Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDVS:send data to RKMS fail!");
										ret = ReturnCode.EM_RKMS_SendPEDVErr;
									} else {
										Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDVS:send data to RKMS success!");
										Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDVS operation success!");
										int tryCount2 = 0;
										// Same read loop as the first round; a stop on "error"
										// leaves recvBuffer empty, and runPedvs2Flow then tells
										// the device EM_RKMS_NotGetCmdTag and returns it.
										recvBuffer = "";
										// get response from RKMS
										for (tryCount2 = 0; tryCount2 < 10; tryCount2++) {
											String recvBuffer3 = "";
											recvBuffer3 = readFromRkms();
											if (recvBuffer3.compareTo("error") == 0)
												break;
											else if (recvBuffer3.charAt(recvBuffer3.length() - 1) == ']')
												break;
										}
										Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:read data from RKMS success!recvlen:" + Integer.toString(recvBuffer.length()));

										// deal with the response from RKMS
										ret = runPedvs2Flow();
										if (ret != 0) {
											closeSocket();
											Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDVS2:send data to RP75X fail!");
										} else {
											Log.d("RKMS_Injection&Switch", "1.0.3.0304--InjectionJob:PEDVS2:send data to RP75X success!");
											closeSocket();
											ret = 0;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}

	private byte mapErrorCode(String msgError) {
		// Only an AO of "ERRO" is translated: its AM tag, a two-digit text code, selects a
		// ReturnCode constant. Any other AO, a missing AM or a code not listed returns 1.
		byte ret = 1;

		if (msgError.compareTo("ERRO") == 0) {
			String errCode = getTagValue("AM");
			if (errCode.compareTo("01") == 0)
				ret = ReturnCode.EM_RKMS_FiledOutOfRange;
			else if (errCode.compareTo("02") == 0)
				ret = ReturnCode.EM_RKMS_InvalidChar;
			else if (errCode.compareTo("03") == 0)
				ret = ReturnCode.EM_RKMS_ValueOutOfRange;
			else if (errCode.compareTo("04") == 0)
				ret = ReturnCode.EM_RKMS_TokenMissing;
			else if (errCode.compareTo("06") == 0)
				ret = ReturnCode.EM_RKMS_MFKMissing;
			else if (errCode.compareTo("08") == 0)
				ret = ReturnCode.EM_RKMS_HardwareFail;
			else if (errCode.compareTo("09") == 0)
				ret = ReturnCode.EM_RKMS_InvalidMsgFormat;
			else if (errCode.compareTo("13") == 0)
				ret = ReturnCode.EM_RKMS_InvalidMsgLen;
			else if (errCode.compareTo("14") == 0)
				ret = ReturnCode.EM_RKMS_CommunicationErr;
			else if (errCode.compareTo("19") == 0)
				ret = ReturnCode.EM_RKMS_FunNotSupport;
			else if (errCode.compareTo("34") == 0)
				ret = ReturnCode.EM_RKMS_InvalidToken;
			else if (errCode.compareTo("48") == 0)
				ret = ReturnCode.EM_RKMS_InvalidKeyBlock;
			else if (errCode.compareTo("52") == 0)
				ret = ReturnCode.EM_RKMS_FunNotFound;
			else if (errCode.compareTo("57") == 0)
				ret = ReturnCode.EM_RKMS_InvalidPubKeyData;
			else if (errCode.compareTo("58") == 0)
				ret = ReturnCode.EM_RKMS_InvalidPriKeyData;
			else if (errCode.compareTo("59") == 0)
				ret = ReturnCode.EM_RKMS_InvalidCertData;
			else if (errCode.compareTo("60") == 0)
				ret = ReturnCode.EM_RKMS_InvalidCertRequest;
			else if (errCode.compareTo("61") == 0)
				ret = ReturnCode.EM_RKMS_NoCertsInPKCS7;
			else if (errCode.compareTo("62") == 0)
				ret = ReturnCode.EM_RKMS_NoNamesMatchSpecName;
			else if (errCode.compareTo("63") == 0)
				ret = ReturnCode.EM_RKMS_IncorrectKeyType;
			else if (errCode.compareTo("65") == 0)
				ret = ReturnCode.EM_RKMS_InvalidDevice;
			else if (errCode.compareTo("66") == 0)
				ret = ReturnCode.EM_RKMS_DevNotIdentified;
			else if (errCode.compareTo("67") == 0)
				ret = ReturnCode.EM_RKMS_RegKeyNotInRegSlot;
			else if (errCode.compareTo("68") == 0)
				ret = ReturnCode.EM_RKMS_CannotLoadKey;
			else if (errCode.compareTo("70") == 0)
				ret = ReturnCode.EM_RKMS_CertsAlgoMismatch;
			else if (errCode.compareTo("71") == 0)
				ret = ReturnCode.EM_RKMS_DGNotSupportAlgo;
			else if (errCode.compareTo("72") == 0)
				ret = ReturnCode.EM_RKMS_HashAlgoMissing;
			else if (errCode.compareTo("73") == 0)
				ret = ReturnCode.EM_RKMS_GenerateNonceErr;
			else if (errCode.compareTo("74") == 0)
				ret = ReturnCode.EM_RKMS_VerNotSupported;
			else if (errCode.compareTo("75") == 0)
				ret = ReturnCode.EM_RKMS_CertsTreeIsNotChain;
			else if (errCode.compareTo("76") == 0)
				ret = ReturnCode.EM_RKMS_ValidateDevNameErr;
			else if (errCode.compareTo("77") == 0)
				ret = ReturnCode.EM_RKMS_NoSupCmdInProtoVer;
			else if (errCode.compareTo("78") == 0)
				ret = ReturnCode.EM_RKMS_MissDevEncCert;
			else if (errCode.compareTo("79") == 0)
				ret = ReturnCode.EM_RKMS_CreateKBSErr;
			else if (errCode.compareTo("80") == 0)
				ret = ReturnCode.EM_RKMS_InternalErr;
			else if (errCode.compareTo("81") == 0)
				ret = ReturnCode.EM_RKMS_ProccessSKErr;
			else if (errCode.compareTo("82") == 0)
				ret = ReturnCode.EM_RKMS_DevIsLocked;
		}
		return ret;
	}

	public static String getLibVersion() {
		// Returns the same text that prefixes the log messages in this class.
		return "1.0.3.0304";
	}

	public int GetPort()
	{
		// Holds 0 until a handshake succeeds, and afterwards the port from the most recent
		// handshake.
		return remotePort;
	}

	public String GetIP()
	{
		// Holds an empty string until a handshake succeeds, and afterwards the host text from the
		// most recent handshake.
		return remoteIp;
	}

}
