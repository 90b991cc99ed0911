package com.landicorp.basereader;

import com.landicorp.device.reader.command.CardInfo;

import com.landicorp.device.command.AlignedText;
import com.landicorp.device.command.CardDataSet;
import com.landicorp.device.command.CommandApdu;
import com.landicorp.device.command.DeviceCardData;
import com.landicorp.device.command.DolType;
import com.landicorp.device.command.EmvCardData;
import com.landicorp.device.command.IssuerAuthData;
import com.landicorp.device.command.IssuerResponseData;
import com.landicorp.device.command.PaymentInfo;
import com.landicorp.device.command.PinAuthData;
import com.landicorp.device.command.ReaderFlags;
import com.landicorp.device.command.ResponseApdu;
import com.landicorp.device.command.TerminalConfig;
import com.landicorp.device.command.TerminalConfig2;
import com.landicorp.device.command.TransactionData;
import com.landicorp.device.command.TransactionInfo2;
import com.landicorp.sdk.util.HexUtil;
import com.landicorp.sdk.util.TlvData;
import com.landicorp.sdk.util.TlvEncoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builder for serial commands with APDU-like structure (CLA INS P1 P2 Data Le)
 * Handles command construction for various payment terminal operations
 */
public class CommandBuilder {

	/**
	 * Parses a response frame
	 * @param frame Raw response data
	 * @return Parsed response APDU
	 */
	public ResponseApdu parseFrame(byte[] frame) {
		// Each call parses into a new ResponseApdu, so results from earlier frames are not shared
		// between calls.
		ResponseApdu result = new ResponseApdu();
		result.parseResponse(frame);
		return result;
	}
	
	/**
	 * Builds a reset command
	 * @return Reset command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildReset() throws Exception {
		// Every builder here uses CLA 0xFF and Le 0x00, so commands differ only in INS, P1 and P2.
		// The key, key update and addressed commands share INS 0x8A and P1 0x01 and differ only in
		// P2 (0x02, 0x03, 0xEF). Reset passes null data, so it carries no body.
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x00);
		result.setP1((byte) 0x04);
		result.setP2((byte) 0x00);
		result.setData(null);
		result.setLe((byte)0x00);
		
		return result;
	}
	
	/**
	 * Builds a flag command
	 * @param flagByte One byte flag value, sent in tag FF57
	 * @return Flag command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildFlagCommand(byte flagByte) throws Exception {
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x81);
		result.setP1((byte) 0x04);
		result.setP2((byte) 0x00);
		
		result.setData(new TlvData("FF57",new byte[]{flagByte}).toBytes());
		result.setLe((byte)0x00);
		
		return result;
	}
	
	/**
	 * Builds a display command
	 * @param srceenType 0, 1 or 99; selects the requested tag list
	 * @param prompt Value for tag FF06
	 * @return Display command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildDisplayCommand(int srceenType, int prompt) throws Exception {
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x00);
		result.setP1((byte) 0x05);
		result.setP2((byte) 0x01);
		result.setLe((byte)0x00);
		
		// The prompt tag goes first, as FF06 does in the transaction command, then the tags asked for.
		List<TlvData> data = new ArrayList<TlvData>();       
		TlvData promptTag = new TlvData("FF06",new byte[]{(byte)(prompt & 0xFF)});
		data.add(promptTag);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(TlvEncoder.encode(data));
	      
		// Only screen types 0, 1 and 99 ask for tags. Any other value sends the prompt tag alone.
		if( srceenType == 0 ){
			body.write(HexUtil.fromHex("FF2DFF02") );       
		}
		else if( srceenType == 1 ){
			body.write(HexUtil.fromHex("FF51"));      
		}
		else if( srceenType == 99){
			body.write(HexUtil.fromHex("FF2DFF02DF01FF52FF51FF53"));             
		}
		result.setData(body.toByteArray());
	             
		return result;
	}
	
	/**
	 * Builds a terminal configuration command
	 * @param param Terminal configuration
	 * @return Terminal configuration command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildTerminalConfigCommand(TerminalConfig param) throws Exception {
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x8A);
		result.setP1((byte) 0x05);
		result.setP2((byte) 0x00);

		result.setData(TlvEncoder.encode(param.toTlvList()));
		result.setLe((byte)0x00);
		
		return result;
	}
	
	/**
	 * Builds a transaction command
	 * @param param Transaction parameters
	 * @param audioByte Value for tag FF06
	 * @return Transaction command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildTransactionCommand(TransactionInfo2 param,int audioByte) throws Exception {
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x00);
		result.setP1((byte) 0x05);
		result.setP2((byte) 0x00);
		result.setLe((byte)0x00);
		
		List<TlvData> data = new ArrayList<TlvData>();       
		// Only the low 8 bits of audioByte are sent. For example, 0x105 goes out as 0x05.
		TlvData audioTag = new TlvData("FF06",new byte[]{(byte)(audioByte & 0xFF)});
		data.add(audioTag);
  
		// Tags go out in this fixed order, with FF06 always first. A null field is left out
		// entirely rather than sent with an empty value.
		if( param.getBatchNumber() != null ) {
			data.add( new TlvData("FF2D",param.getBatchNumber().getBytes("US-ASCII")) );
		}        
      
		if( param.getOperatorId() != null ) {
			data.add( new TlvData("FF02",param.getOperatorId().getBytes("US-ASCII")) );       
		}
	            
		if( param.getMerchantId() != null ) {
			// Only the merchant id is encoded as GB2312; the other text fields use US-ASCII. An
			// unsupported charset name makes getBytes throw, and that exception leaves through the
			// throws clause.
			data.add( new TlvData("FF52",param.getMerchantId().getBytes("GB2312")) );       
		}       
		      
		if( param.getMerchantName() != null ) {
			data.add( new TlvData("FF51",param.getMerchantName().getBytes("US-ASCII")) );       
		}       
		  
		if( param.getSignature() != null ) {
			// The signature bytes are sent exactly as given, with no text encoding.
			data.add( new TlvData("DF01",param.getSignature()) );       
		}        
		     
		if( param.getTerminalId() != null ) {
			data.add( new TlvData("FF53",param.getTerminalId().getBytes("US-ASCII")) );       
		}
		      
		result.setData(TlvEncoder.encode(data));
	            
		return result;
	}
	
	/**
	 * Builds a message command
	 * @param dol_type DOL type, sent in tag FF55
	 * @param messageList Hex strings, sent joined in tag FF56 after their count
	 * @return Message command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildMessageCommand(DolType dol_type, List<String> messageList) throws Exception {
		
		// The entries are joined before decoding, so they are read as one continuous hex string. A
		// null list throws at size().
		String msgStr = "";
		for(int i=0 ;i < messageList.size() ;i++) {
			String msg = messageList.get(i);
			
			msgStr += msg;
		}
		
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x81);
		result.setP1((byte) 0x07);
		result.setP2((byte) 0x00);

		List<TlvData> data = new ArrayList<TlvData>();
		TlvData dolTag = new TlvData("FF55",new byte[]{dol_type.getCode()});
		data.add(dolTag);
		
		// The count is the list size cut to one byte. Three entries give 0x03, and 256 entries
		// give 0x00.
		byte[] btArray1 = new byte[]{(byte)( messageList.size() & 0xFF)};
		byte[] btArray2 = HexUtil.fromHex(msgStr);
		byte[] btArray3 = new byte[btArray1.length + btArray2.length];
		
		System.arraycopy(btArray1, 0, btArray3, 0, btArray1.length);
		System.arraycopy(btArray2, 0, btArray3, btArray1.length, btArray2.length);
		// The FF56 value is the count byte followed by the decoded hex. For example,
		// ["9F02","5F2A"] gives 02 9F 02 5F 2A.
		data.add(new TlvData("FF56",btArray3));
		
		result.setData(TlvEncoder.encode(data));
		result.setLe((byte)0x00);
		
		return result;
	}

	/**
	 * Builds an event command
	 * @param datain Payment information
	 * @return Event command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildEventCommand(PaymentInfo datain) throws Exception {
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x8A);
		result.setP1((byte) 0x09);
		result.setData(TlvEncoder.encode(datain.toTlvList()));
		result.setLe((byte)0x00);
		result.setP2((byte) 0x00);
		
		return result;
	}
	
	/**
	 * Builds a key command
	 * @param param Reader flags
	 * @return Key command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildKeyCommand(ReaderFlags param) throws Exception {
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x8A);
		result.setP1((byte) 0x01);
		result.setP2((byte) 0x02);
		
		byte[] data = null;
		
        // These checks run before anything is allocated. Any missing part throws
        // IllegalArgumentException instead of building a partial body.
        if(param == null||param.getStatusByte() == null||param.getModeByte() == null||param.getPayload()==null)
			throw new IllegalArgumentException();
        
		// The data is the status byte, then the mode byte, then the payload. A 3-byte payload
		// gives 5 bytes of data. buildKeyUpdateCommand uses the same layout.
		data = new byte[param.getPayload().length + 2 ];
		
		data[0] = param.getStatusByte();
		data[1] = param.getModeByte();		
		
		System.arraycopy(param.getPayload(), 0, data, 2, param.getPayload().length);        
		result.setData(data);
		
		result.setLe((byte)0x00);
		return result;
	}

	
	/**
	 * Builds a data command
	 * @param param Card data
	 * @return Data command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildDataCommand(CardDataSet param) throws Exception {
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x8A);
		result.setP1((byte) 0x02);
		result.setP2((byte) 0x00);
		result.setData(TlvEncoder.encode(param.toTlvList()));
		result.setLe((byte)0x00);
		
		return result;
	}
	
	/**
	 * Builds a status command
	 * @param param EMV card data
	 * @return Status command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildStatusCommand(EmvCardData param	) throws Exception {
		
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x81);
		result.setP1((byte) 0x00);
		result.setP2((byte) 0x00);
	    
		result.setData(TlvEncoder.encode(param.toTlvList()));	 
		result.setLe((byte)0x00);		
	    
		return result;
	}
	
	/**
	 * Builds an info command
	 * @param param Issuer response data
	 * @return Info command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildInfoCommand(IssuerResponseData param) throws Exception {
		
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x81);
		result.setP1((byte) 0x02);
		result.setP2((byte) 0x00);	    
	    
		result.setData(TlvEncoder.encode(param.toTlvList()));	 
		result.setLe((byte)0x00);	
		
		return result;
	}
	
	/**
	 * Builds a power command
	 * @param param PIN authentication data
	 * @return Power command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildPowerCommand(PinAuthData param) throws Exception {
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x81);
		result.setP1((byte) 0x13);
		result.setP2((byte) 0x00);
		result.setData(TlvEncoder.encode(param.toTlvList()));
		result.setLe((byte)0x00);
		
		return result;
	}
	
	/**
	 * Builds a print command
	 * @param param Transaction data; its flags set P2
	 * @return Print command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildPrintCommand(TransactionData param) throws Exception {
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x81);
		result.setP1((byte) 0x10);
		
		byte p2 = 0x00;
		// Each flag sets a different bit, so the additions act as a bitwise OR: flagOne gives
		// 0x04, flagThree 0x02 and flagTwo 0x01. All three together give P2 0x07. The bit order
		// does not follow the numbers in the flag names.
		if(param.isFlagOne())
			p2 += 0x04;
		if(param.isFlagThree())
			p2 += 0x02;
		if(param.isFlagTwo())
			p2 += 0x01;
		result.setP2(p2);
		
		result.setData(TlvEncoder.encode(param.toTlvList()));
		result.setLe((byte)0x00);
		
		return result;
	}
	
	/**
	 * Builds a read command
	 * @param param Device card data
	 * @return Read command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildReadCommand(DeviceCardData param) throws Exception {
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x8A);
		result.setP1((byte) 0x03);
		result.setP2((byte) 0x00);
		
		result.setData(TlvEncoder.encode(param.toTlvList()));
		result.setLe((byte)0x00);	
		
		return result;
	}
	
	/**
	 * Builds a write command
	 * @param param Issuer authentication data
	 * @return Write command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildWriteCommand(IssuerAuthData param) throws Exception {
		
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x81);
		result.setP1((byte) 0x14);
		result.setP2((byte) 0x01);
		result.setData(TlvEncoder.encode(param.toTlvList()));
		result.setLe((byte) 0x00);
		
		return result;
	}
	
	/**
	 * Builds a sync command
	 * @param param Second terminal configuration
	 * @return Sync command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildSyncCommand(TerminalConfig2 param) throws Exception {
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x8A);
		result.setP1((byte) 0x04);
		result.setP2((byte) 0x00);
		result.setData(TlvEncoder.encode(param.toTlvList()));
		result.setLe((byte)0x00);
		
		return result;
	}
	
	/**
	 * Builds a card read command
	 * @param cardType Accepted card types, sent in tag FF4E (1-Magnetic, 2-IC, 3-Magnetic+IC, 4-RF, 7-All)
	 * @param amount Amount as hex string, sent in tag 9F02
	 * @param prompt Display string, sent centered in tag FF15; may be null
	 * @param isReturnAfl Value for tag FF06
	 * @return Card read command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildCardReadCommand(Callbacks.CardType2 cardType,String amount,String prompt,int isReturnAfl) throws Exception {
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x01);
		result.setP1((byte) 0x01);
		result.setP2((byte) 0x00);
		
		List<TlvData> data = new ArrayList<TlvData>();
		
		// Only the low 8 bits of isReturnAfl are sent.
		TlvData returnTag = new TlvData("FF06",new byte[]{(byte)(isReturnAfl & 0xFF)});
		data.add(returnTag);
		
		TlvData amountTag = new TlvData("9F02",HexUtil.fromHex(amount));
		data.add(amountTag);
		
		// FF15 is present only when prompt is non-null.
		if(prompt != null){
		 ByteArrayOutputStream promptStream = new ByteArrayOutputStream();
		 promptStream.write(new AlignedText(1,AlignedText.Alignment.MID,prompt).toBytes());
		 
	      data.add( new TlvData("FF15",promptStream.toByteArray()) );  
		}

        // The 0xFF starting value is always overwritten before the tag is added, so it is never
        // sent. A null cardType adds no FF4E tag.
        byte[] array = new byte[]{(byte) 0xff};

		// Card types are matched by enum identity, not by ordinal, so reordering CardType2 keeps
		// these codes. A new constant without its own branch here sends no FF4E tag.
		if(cardType == Callbacks.CardType2.MAGNETIC_CARD){
          array[0] = (byte) 0x01 ;  
          data.add(new TlvData("FF4E",array));
		}
		else if(cardType == Callbacks.CardType2.IC_CARD){
			 array[0] = (byte) 0x02 ;  
	         data.add(new TlvData("FF4E",array));		
		}
		else if(cardType == Callbacks.CardType2.MAGNETIC_IC_CARD){
			 array[0] = (byte) 0x03 ;  
		     data.add(new TlvData("FF4E",array));
		}
		else if(cardType == Callbacks.CardType2.RF_CARD){
			 array[0] = (byte) 0x04 ;  
		     data.add(new TlvData("FF4E",array));		
		}
		else if(cardType == Callbacks.CardType2.MAGNETIC_IC_CARD_RFCARD){
			 array[0] = (byte) 0x07 ;  
		     data.add(new TlvData("FF4E",array));		
		}
		
		result.setData(TlvEncoder.encode(data));
		result.setLe((byte) 0x00);
		
		return result;
	}
	
	/**
	 * Builds a command with address tag
	 * @param address Address byte placed before the parameters
	 * @param parameters Command parameters
	 * @return Addressed command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildAddressedCommand(Byte address,byte[] parameters) throws Exception {
		CommandApdu cmd = new CommandApdu();
		
		cmd.setCla((byte) 0xff);
		cmd.setIns((byte) 0x8A);
		cmd.setP1((byte) 0x01);
		cmd.setP2((byte) 0xef);
		cmd.setData(parameters);
		cmd.setLe((byte)0x00);
	
		// The data is the address byte, a zero byte, then the parameters. Four parameter bytes
		// give 6 bytes of data. A null address throws when it is unboxed.
		byte[] data = new byte[parameters.length + 2];
		data[0] = address;
		data[1] = 0;
	
		System.arraycopy(parameters, 0, data, 2, parameters.length);
		cmd.setData(data);
		
		return cmd;
	}
	
	/**
	 * Builds the command that hands card details to the reader (FF 00 05 00): the same tags the
	 * reader answers them with (FF2D prefix, FF02 number, DF01 terminal data, FF52 message, FF51
	 * code, FF53 serial number), each only when set, and FF06 the timeout in seconds.
	 */
	public CommandApdu buildCardInfoCommand(CardInfo info, int timeout) throws Exception {
		CommandApdu cmd = new CommandApdu();
		cmd.setCla((byte) 0xff);
		cmd.setIns((byte) 0x00);
		cmd.setP1((byte) 0x05);
		cmd.setP2((byte) 0x00);
		List<TlvData> data = new ArrayList<TlvData>();
		if (info.getPrefix() != null) data.add(new TlvData("FF2D", info.getPrefix().getBytes("US-ASCII")));
		if (info.getCardNumber() != null) data.add(new TlvData("FF02", info.getCardNumber().getBytes("US-ASCII")));
		if (info.getTerminalData() != null) data.add(new TlvData("DF01", info.getTerminalData()));
		if (info.getMessage() != null) data.add(new TlvData("FF52", info.getMessage().getBytes(BasicReader.getCharset())));
		if (info.getCode() != null) data.add(new TlvData("FF51", info.getCode().getBytes("US-ASCII")));
		if (info.getSerialNumber() != null) data.add(new TlvData("FF53", info.getSerialNumber().getBytes("US-ASCII")));
		data.add(new TlvData("FF06", new byte[]{(byte) (timeout / 1000 > 0 ? timeout / 1000 : timeout)}));
		cmd.setData(TlvEncoder.encode(data));
		cmd.setLe((byte) 0x00);
		return cmd;
	}

	/**
	 * Builds a batch command
	 * @param commands List of commands; not sent, the command carries no data
	 * @return Batch command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildBatchCommand(List<? extends TlvData> commands) throws Exception {
		CommandApdu cmd = new CommandApdu();
		
		cmd.setCla((byte) 0xff);
		cmd.setIns((byte) 0x81);
		cmd.setP1((byte) 0x12);
		cmd.setP2((byte) 0x00);
		cmd.setData(null);
		
		cmd.setLe((byte)0x00);
		
		return cmd;
	}
	
	/**
	 * Builds an idle command
	 * @return Idle command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildIdleCommand() throws Exception {
		CommandApdu cmd = new CommandApdu();
		
		cmd.setCla((byte) 0xff);
		cmd.setIns((byte) 0x81);
		cmd.setP1((byte) 0x01);
		cmd.setP2((byte) 0x00);
		cmd.setData(null);
		cmd.setLe((byte)0x00);
		return cmd;
	}
	
	/**
	 * Builds a key update command
	 * @param param Reader flags
	 * @return Key update command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildKeyUpdateCommand(ReaderFlags param) throws Exception {
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x8A);
		result.setP1((byte) 0x01);
		result.setP2((byte) 0x03);
		
		byte[] data = null;
		
        if(param == null||param.getStatusByte() == null||param.getModeByte() == null||param.getPayload()==null)
			throw new IllegalArgumentException();
        
		// This uses the same status, mode and payload layout and the same null checks as
		// buildKeyCommand. Only P2 differs: 0x03 here against 0x02 there.
		data = new byte[param.getPayload().length + 2 ];
		
		data[0] = param.getStatusByte();
		data[1] = param.getModeByte();		
		
		System.arraycopy(param.getPayload(), 0, data, 2, param.getPayload().length);
		
		result.setData(data);
		result.setLe((byte)0x00);
		return result;
	}
	
	/**
	 * Builds a cancel command
	 * @return Cancel command APDU
	 * @throws Exception If building fails
	 */
	public CommandApdu buildCancelCommand() throws Exception {
		CommandApdu result = new CommandApdu();
		
		result.setCla((byte) 0xff);
		result.setIns((byte) 0x81);
		result.setP1((byte) 0x15);
		result.setP2((byte) 0x00);
		result.setLe((byte)0x00);
		
		return result;
	}
}
