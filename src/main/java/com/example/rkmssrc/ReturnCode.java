/*
 * Defines status codes as byte constants; DataTransfer returns EM_RETURN_TIMEOUT,
 * EM_RETURN_ERRPARAM and EM_RETURN_NAK from here. Several names share a value, so a returned byte
 * cannot always be mapped back to one name: 0, 2, 4, 5, 21, 0x8B and -126 each appear under
 * exactly two names. Because of that, two same-valued constants cannot both be case labels in one
 * Java switch.
 */
package com.example.rkmssrc;

/**
 * Holds only constants; a byte holds -128 to 127, so codes above 127 are written as casts that
 * wrap to negative values.
 */
public class ReturnCode {

	public static final byte EM_DEV_GenerateSignErr			=10;	///<生成签名和证书错误。
	public static final byte EM_DEV_GetRkmsPubKeyErr		=11;	///<公钥信息不合法

	/**
	 * Same value as EM_DEV_RecvRkmsCrtError, and equal to the NAK byte 0x15 in an ACK packet
	 * payload.
	 */
	public static final byte EM_RETURN_NAK				=  21;
	public static final byte EM_RKMS_CreateKBSErr		= 113;	///<创建KBS文件失败
	/**
	 * (byte)(0x63 & 0xFF) is plain 99; no wrap happens.
	 */
	public static final byte EM_RKMS_IncorrectKeyType	= (byte)(0x63&0xFF);
	public static final byte EM_RKMS_MFKMissing			= 84;	///<缺少FactMK
	public static final byte EM_RKMS_TokenMissing		= 83;	///<缺少Token
	public static final byte EM_RKMS_MissDevEncCert		= 112;	///<缺少设备证书
	public static final byte EM_RKMS_FiledOutOfRange	= 80;
	public static final byte EM_RETURN_NODATA			=  3;
	/**
	 * 0x81 does not fit a signed byte, so the cast gives -127.
	 */
	public static final byte EM_General_TLVTagErr		= (byte)(0x81&0xFF);
	public static final byte EM_RKMS_InternalErr		= 114;		///<库内部错误
	public static final byte EM_RKMS_SendPEDIErr		= 69;
	public static final byte EM_RKMS_SendPEDKErr		= 72;
	/**
	 * 0x8B wraps to -117, the same value as EM_DEV_ErrorParam; _SentMSG returns it for null or
	 * empty input.
	 */
	public static final byte EM_RETURN_ERRPARAM				= (byte)(0x8B&0xFF);
	public static final byte EM_DEV_CmdNotSupport			= 2;
	public static final byte EM_DEV_WrongKeyName			= 26;
	public static final byte EM_DEV_GetSkError				= 32;	///<生成会话密钥错误。
	public static final byte EM_RKMS_FunNotSupport			= 89;
	public static final byte EM_RKMS_KeyNumIsNone			= 51;
	public static final byte EM_RKMS_CannotLoadKey			=103;
	public static final byte EM_RKMS_CertsTreeIsNotChain	=109;
	public static final byte EM_RKMS_DGLenIsZero			= 67;
	public static final byte EM_RKMS_CommunicationErr		= 88;	///<与PED通讯错误
	public static final byte EM_RETURN_OPEN_BLUETOOTH_FAIL	=  5;
	public static final byte EM_RKMS_ANIsNone			= 56;

	public static final byte EM_DEV_GetDevCrtError			= 18;	///<获取设备证书错误。
	public static final byte EM_RKMS_BBIsNone			= 57;

	public static final byte EM_DEV_ErrorParam				= (byte)(0x8B&0xFF);	///<传入参数错误
	/**
	 * 1 is also the literal DataTransfer's internal send and receive steps return for most
	 * failures.
	 */
	public static final byte EM_RETURN_ERROR			= 1;
	public static final byte EM_DEV_RecvRkmsRetErr			= 34;
	public static final byte EM_RKMS_RegKeyNotInRegSlot		=102;
	public static final byte EM_RKMS_InvalidChar			= 81;
	public static final byte EM_DEV_RecvRkmsCrtError		= 21;	///<接收到的RKMS证书不合法
	public static final byte EM_RKMS_HashAlgoMissing		=106;	///<Hash算法异常
	public static final byte EM_DEV_ErrorGeneratNonce		=  4;	///<生成nonce错误。
	public static final byte EM_RKMS_ProccessSKErr			=115;	///<处理SESSION KEY失败
	public static final byte EM_RKMS_SendPEDVErr			= 74;
	public static final byte EM_RKMS_HardwareFail			= 85;	///<硬件故障
	public static final byte EM_RKMS_CertsAlgoMismatch		=104;   ///<证书算法异常
	public static final byte EM_RKMS_NoCertsInPKCS7			= 97;	///<P7证书为空(has no legal certs in pkcs7)
	public static final byte EM_RKMS_VerNotSupported		=108;	///<版本号不支持
	public static final byte EM_RETURN_SUCCESS			=  0;
	/// 其他错误码
	public static final byte EM_RKMS_DevIsLocked			=116;
	public static final byte EM_RKMS_EncCertIsNone			= 48;
	/**
	 * Returned by _RecvData and EA_UNSDownload when a wait times out; _SentPack also returns 2 on
	 * timeout, while _RecvPack turns a timed-out read into 1.
	 */
	public static final byte EM_RETURN_TIMEOUT			=  2;
	public static final byte EM_General_NotHaveRF			=-126;
	public static final byte EM_DEV_RecvMsgErr				= 36;
	public static final byte EM_RKMS_GetANVauleIsN			= 73;
	public static final byte EM_SUCCESS             = 0;
	public static final byte EM_RKMS_SignCertIsNone			= 49;
	public static final byte EM_RKMS_RandomNumIsNone		= 50;

	public static final byte EM_DEV_VerifySignError 	=5;
	public static final byte EM_DEV_CalHashError		= 7;
	public static final byte EM_DEV_GetIPAndPortError = 12;  //获取服务器IP地址和端口错误

	public static final byte EM_DEV_VerRkmsCrtError	= 22;  	//验证RKMS证书错误

	/**
	 * Shares 4 with EM_DEV_ErrorGeneratNonce; DataTransfer reports a check-byte mismatch as 1, not
	 * as this code.
	 */
	public static final byte EM_RETURN_LRCERROR		= 4;  //校验位错误

	public static final byte EM_DEV_CompleteInjectErr        =35;
	public static final byte EM_DEV_GetTkError               =33;

	public static final byte EM_General_Bin2HexErr           =-125;
	/**
	 * Same value as EM_General_NotHaveRF.
	 */
	public static final byte EM_General_Hex2BinErr           =-126;
	/**
	 * -128 is the lowest value a byte can hold.
	 */
	public static final byte EM_General_TLVLenghthErr        =-128;

	public static final byte EM_RKMS_CreateSocketErr         =64;
	public static final byte EM_RKMS_InitSocketErr           =65;
	public static final byte EM_RKMS_SetSocketTimeoutErr     =68;
	public static final byte EM_RKMS_RecvDataTimeOut         =70;
	public static final byte EM_RKMS_NotGetCmdTag            =71;
	public static final byte EM_RKMS_TR34BlobIsNone          =52;
	public static final byte EM_RKMS_TR31BlockIsNone         =53;
	public static final byte EM_RKMS_PadMethodIsNone         =54;
	public static final byte EM_RKMS_SignedDataIsNone        =55;
	public static final byte EM_RKMS_ValueOutOfRange         =82;
	public static final byte EM_RKMS_InvalidMsgFormat        =86;
	public static final byte EM_RKMS_InvalidMsgLen           =87;
	public static final byte EM_RKMS_InvalidToken            =90;
	public static final byte EM_RKMS_InvalidKeyBlock         =91;
	public static final byte EM_RKMS_FunNotFound             =92;
	public static final byte EM_RKMS_InvalidPubKeyData       =93;
	public static final byte EM_RKMS_InvalidPriKeyData       =94;
	public static final byte EM_RKMS_InvalidCertData         =95;
	public static final byte EM_RKMS_InvalidCertRequest      =96;
	public static final byte EM_RKMS_NoNamesMatchSpecName    =98;
	public static final byte EM_RKMS_InvalidDevice           =100;
	public static final byte EM_RKMS_DevNotIdentified        =101;
	public static final byte EM_RKMS_DGNotSupportAlgo        =105;
	public static final byte EM_RKMS_GenerateNonceErr        =107;
	public static final byte EM_RKMS_ValidateDevNameErr      =110;
	public static final byte EM_RKMS_NoSupCmdInProtoVer      =111;



}
