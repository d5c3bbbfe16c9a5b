/*
 * Builds Modbus ASCII request and reply frames as text and decodes replies into integer arrays.
 * Each builder renders its fields as zero-padded hexadecimal and joins them into a body. It then
 * passes that body to getLRC, which turns the digit pairs into bytes with strToHex and checksums
 * them with calculateLRC. The frame becomes ':' + body + LRC + CR LF, upper-cased. parseData runs
 * the other way: it checks the trailing LRC, then picks values out of the decoded bytes by
 * function code. ModbusFile and ModbusFileStructure hold the file and record numbers that
 * readFileRecord turns into sub-requests.
 */
package ru.privemex.hardware.parsers;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class ModbusASCII
{
	/**
	 * Static, so it is shared by every instance; each constructor call reconfigures log4j before
	 * the first message.
	 */
	public final static Logger LOG = Logger.getLogger(ModbusASCII.class);
	
	/**
	 * In Modbus, FF00 in a write-single-coil request turns the coil on and 0000 turns it off;
	 * writeSingleCoil sends whatever value it is given as four hex digits.
	 */
	public final int COIL_STATE_ON = 0xFF00;
	public final int COIL_STATE_OFF = 0x0000;
	
	/**
	 * Thrown by writeMultipleCoils and writeMultipleRegisters when they are given more than 127
	 * values.
	 */
	class unavailableCountRegistersException extends Exception
	{
		unavailableCountRegistersException() {}
		unavailableCountRegistersException(String msg) { super(msg); }
	};
	/**
	 * Thrown by parseData when the reply's last two characters differ from the LRC computed over
	 * the rest of it.
	 */
	class LRCErrorException extends Exception
	{		
		LRCErrorException() {}
		LRCErrorException(String msg) { super("LRC Error in command" + msg); }
	}
	/**
	 * Thrown by parseData when the function byte has its high bit set, the form Modbus uses for an
	 * exception reply.
	 */
	class UnsupportedFunctionException extends Exception
	{
		UnsupportedFunctionException() {}
		UnsupportedFunctionException(String msg) { super("function in command is not supported by device!" + msg); }
	}
	/**
	 * Thrown by parseData when the reply decodes to fewer than four bytes, or is shorter than its
	 * function code requires.
	 */
	class WrongParserRequestException extends Exception
	{
		WrongParserRequestException() {}
		WrongParserRequestException(String msg) { super("wrong parsing request..." + msg); }
	}
	
	/**
	 * Ordered list of files whose records readFileRecord requests, walked in insertion order.
	 */
	static public class ModbusFileStructure
	{
		private ArrayList<ModbusFile> mFile = new ArrayList<ModbusFile>(25);
		/**
		 * Starts the list with one file that holds one record; more files come through add.
		 */
		public ModbusFileStructure(int fileNumber, int recordNumber, int recordLength)
		{
			ModbusFile modbusFile = new ModbusFile(fileNumber);
			modbusFile.addRecord(recordNumber, recordLength);
			mFile.add(modbusFile);
		}
		public ModbusFileStructure(){}
		public void add(ModbusFile modbusFile)
		{
			mFile.add(modbusFile);
		}
		
		public ArrayList<ModbusFile> getmFile()
		{
			return mFile;
		}
		
		public int getSize()
		{
			return mFile.size();
		}
	}
	
	static public class ModbusFile
	{
		/**
		 * recordNumber and recordLength are parallel lists: index j of each describes the same
		 * record, and readFileRecord reads both at the same index. addRecord keeps them aligned,
		 * but the getters hand out the lists themselves, so edits through them must keep the
		 * lengths equal.
		 */
		private ArrayList<Integer> recordNumber = new ArrayList<Integer>(25);
		private ArrayList<Integer> recordLength = new ArrayList<Integer>(25);
		private int fNumber = 0;
		public ModbusFile(int fNumber)
		{
			this.fNumber = fNumber;
		}
		
		public ArrayList<Integer> getRecordLength()
		{
			return recordLength;
		}
		public ArrayList<Integer> getRecordNumbers()
		{
			return recordNumber;
		}
		public void addRecord(int recordNumber, int recordLength)
		{
			this.recordNumber.add(recordNumber);
			this.recordLength.add(recordLength);
		}

		public int getfNumber() {
			return fNumber;
		}

		public void setfNumber(int fNumber) {
			this.fNumber = fNumber;
		}
	}
	
	/**
	 * Each construction reloads the log4j configuration from log4j.xml in the current working
	 * directory, then logs the start.
	 */
	public ModbusASCII()
	{
		DOMConfigurator.configure("./log4j.xml");
		LOG.info("Starting modbus ASCII driver");
	}
	
	/**
	 * Adds all bytes modulo 256 and returns the two's complement of the sum, so the data bytes
	 * plus the LRC total zero. For bytes 01 06 00 10 00 05 the sum is 0x1C, its inverse 0xE3, plus
	 * one 0xE4. Empty data gives 0.
	 */
	public byte calculateLRC(byte[] data) 
	{
		byte checksum = 0;	
 		for (int i =0; i < data.length; i++) 	
 			checksum = (byte)((checksum + data[i]) & 0xFF);
 		// Addition binds before the mask, so this is ((sum ^ 0xFF) + 1) & 0xFF; the mask also
 		// drops the sign extension of a negative byte.
 		checksum = (byte)((checksum ^ 0xFF) + 1 & 0xFF);
 		
 		return checksum;
	}
		
	/**
	 * Expects hex digits without the leading colon. An odd last digit is dropped by strToHex, and
	 * parseData relies on that. %02X prints the byte as two unsigned digits, so the byte -28 comes
	 * out as E4.
	 */
	public String getLRC(String request)
	{
		char[] data = strToHex(request.toCharArray());
		byte[] dataBytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) dataBytes[i] = (byte)data[i];
		
		String ret = String.format("%02X", calculateLRC(dataBytes));
		
		if (ret.length() < 2) ret = "0" + ret;
		
		return ret;
	}
	
	/**
	 * Converts ASCII hex digits of either case to their values in place, which changes the
	 * caller's array. It then packs each pair into one char, high digit first: '0','1','0','3'
	 * gives 0x01, 0x03. Non-hex characters keep their code and are packed as they are. An odd last
	 * character is ignored because out holds length / 2 entries.
	 */
	public char[] strToHex(char[] res)
	{
		char[] out = new char[res.length / 2];
		
		for (int i = 0; i < res.length; i++)
		{
			// The ranges are '0'-'9', 'A'-'F' and 'a'-'f'; the results 0..15 lie outside the later
			// ranges, so no character is converted twice.
			if ((res[i] > 0x2F) && (res[i] < 0x3A)) res[i] -= 0x30;
			if ((res[i] > 0x40) && (res[i] < 0x47)) res[i] -= 0x37;
			if ((res[i] > 0x60) && (res[i] < 0x67)) res[i] -= 0x57;
		}
		
		for (int i = 1; i < res.length; i+=2)
		{
			out[i / 2] = (char) ((res[i - 1] << 4) + (res[i]));
		}
		
		return out;
	}
	
	//function  0x06
	public String writeSingleRegister(int devAddress, int registerAddress, int data)
	{
		String retString = "";
		// The address gets two hex digits, the register and the value four each, which match one
		// byte and two bytes. Those widths hold for 0..0xFF and 0..0xFFFF. Device 1, register
		// 0x10, value 5 gives :010600100005E4 then CR LF.
		String devAddr = Integer.toHexString(devAddress);
		if (devAddress < 0x10) devAddr = "0" + devAddr;
		String regAddr = Integer.toHexString(registerAddress);
		if (registerAddress < 0x10) regAddr = "000" + regAddr;
		else if (registerAddress < 0x100) regAddr = "00" + regAddr;
			 else if (registerAddress < 0x1000) regAddr = "0" + regAddr;
		String dat = Integer.toHexString(data);
		if (data < 0x10) dat = "000" + dat;
		else if (data < 0x100) dat = "00" + dat;
			 else if (data < 0x1000) dat = "0" + dat;
		retString = devAddr + "06" + regAddr + dat;
		retString = ":" + retString + getLRC(retString) + "\r\n";
		// Integer.toHexString gives lowercase digits, which getLRC accepts; upper-casing after the
		// LRC leaves every digit of the frame uppercase.
		return retString.toUpperCase();
	}
	
	//function 0x05
	public String writeSingleCoil(int devAddress, int registerAddress, int coilState)
	{
		String retString = "";
		String devAddr = Integer.toHexString(devAddress);
		if (devAddress < 0x10) devAddr = "0" + devAddr;
		String regAddr = Integer.toHexString(registerAddress);
		if (registerAddress < 0x10) regAddr = "000" + regAddr;
		else if (registerAddress < 0x100) regAddr = "00" + regAddr;
			 else if (registerAddress < 0x1000) regAddr = "0" + regAddr;
		// With COIL_STATE_ON the value field is FF00: device 1, coil 0x0A gives :0105000AFF00F1.
		String dat = Integer.toHexString(coilState);
		if (coilState < 0x10) dat = "000" + dat;
		else if (coilState < 0x100) dat = "00" + dat;
			 else if (coilState < 0x1000) dat = "0" + dat;
		retString = devAddr + "05" + regAddr + dat;
		retString = ":" + retString + getLRC(retString) + "\r\n";
		return retString.toUpperCase();
	}
	
	//function 0x0F
	public String writeMultipleCoils(int devAddress, int firstRegisterAddress, int[] data) throws unavailableCountRegistersException
	{
		String retString = "";
		int registersCount = data.length;
		// The limit keeps the byte count, twice the value count, within one byte: 127 values give
		// 254, written FE.
		if (registersCount > 127) throw new unavailableCountRegistersException("unavailable registers count...");
		String devAddr = Integer.toHexString(devAddress);
		if (devAddress < 0x10) devAddr = "0" + devAddr;
		String firstRegAddr = Integer.toHexString(firstRegisterAddress);
		if (firstRegisterAddress < 0x10) firstRegAddr = "000" + firstRegAddr;
		else 
			if (firstRegisterAddress < 0x100) firstRegAddr = "00" + firstRegAddr;
			else
				if (firstRegisterAddress < 0x1000) firstRegAddr = "0" + firstRegAddr;
		String regCount = Integer.toHexString(registersCount);
		if (registersCount < 0x10) regCount = "000" + regCount;
		else 
			if (registersCount < 0x100) regCount = "00" + regCount;
			else
				if (registersCount < 0x1000) regCount = "0" + regCount;
		int dataCount = registersCount * 2; //two bytes a value, as written below
		String datCount = Integer.toHexString(dataCount);
		// Only values under 0x10 need padding, since at most 254 reaches this line; an empty array
		// gives count 0000 and byte count 00.
		if (dataCount < 0x10) datCount = "0" + datCount;		
		
		retString = devAddr + "0F" + firstRegAddr + regCount + datCount;
		String dat = "";
		// Each element is written as a whole 16-bit word of four hex digits, in array order.
		for (int i = 0; i < registersCount; i++)
		{
			dat = Integer.toHexString(data[i]);
			if (data[i] < 0x10) dat = "000" + dat;
			else 
				if (data[i] < 0x100) dat = "00" + dat;
				else
					if (data[i] < 0x1000) dat = "0" + dat;
			retString += dat;			
		}
		retString = ":" + retString + getLRC(retString) + "\r\n";
		
		return retString.toUpperCase();
	}
	
	//function 0x10
	public String writeMultipleRegisters(int devAddress, int firstRegisterAddress, int[] data) throws unavailableCountRegistersException
	{
		String retString = "";
		int registersCount = data.length;
		// Same 127 limit as writeMultipleCoils; the frame differs only in function code 10.
		if (registersCount > 127) throw new unavailableCountRegistersException("unavailable registers count...");
		String devAddr = Integer.toHexString(devAddress);
		if (devAddress < 0x10) devAddr = "0" + devAddr;
		String firstRegAddr = Integer.toHexString(firstRegisterAddress);
		if (firstRegisterAddress < 0x10) firstRegAddr = "000" + firstRegAddr;
		else 
			if (firstRegisterAddress < 0x100) firstRegAddr = "00" + firstRegAddr;
			else
				if (firstRegisterAddress < 0x1000) firstRegAddr = "0" + firstRegAddr;
		String regCount = Integer.toHexString(registersCount);
		if (registersCount < 0x10) regCount = "000" + regCount;
		else 
			if (registersCount < 0x100) regCount = "00" + regCount;
			else
				if (registersCount < 0x1000) regCount = "0" + regCount;
		int dataCount = registersCount * 2; //since 1 registers is 2 bytes
		String datCount = Integer.toHexString(dataCount);
		if (dataCount < 0x10) datCount = "0" + datCount;
				
		// Device 1, first register 1, data {0x000A, 0x0102} gives 01 10 0001 0002 04 000A 0102,
		// whose LRC is DB.
		retString = devAddr + "10" + firstRegAddr + regCount + datCount;
		String dat = "";
		for (int i = 0; i < registersCount; i++)
		{
			dat = Integer.toHexString(data[i]);
			if (data[i] < 0x10) dat = "000" + dat;
			else 
				if (data[i] < 0x100) dat = "00" + dat;
				else
					if (data[i] < 0x1000) dat = "0" + dat;
			retString += dat;			
		}
		retString = ":" + retString + getLRC(retString) + "\r\n";
		
		return retString.toUpperCase();
	}
	
	//function 0x03
	public String readHoldingRegisters(int devAddress, int registerAddress, int count)
	{
		String retString = "";
		String devAddr = Integer.toHexString(devAddress);
		if (devAddress < 0x10) devAddr = "0" + devAddr;
		String regAddr = Integer.toHexString(registerAddress);
		if (registerAddress < 0x10) regAddr = "000" + regAddr;
		else if (registerAddress < 0x100) regAddr = "00" + regAddr;
			 else if (registerAddress < 0x1000) regAddr = "0" + regAddr;
		// count is the number of registers asked for, four hex digits: device 1, register 0, count
		// 2 gives :010300000002FA.
		String ct = Integer.toHexString(count);
		if (count < 0x10) ct = "000" + ct;
		else if (count < 0x100) ct = "00" + ct;
			 else if (count < 0x1000) ct = "0" + ct;
		retString = devAddr + "03" + regAddr + ct;
		retString = ":" + retString + getLRC(retString) + "\r\n";
		return retString.toUpperCase();
	}
	
	//function 0x04
	public String readInputRegisters(int devAddress, int registerAddress, int count)
	{
		String retString = "";
		String devAddr = Integer.toHexString(devAddress);
		if (devAddress < 0x10) devAddr = "0" + devAddr;
		String regAddr = Integer.toHexString(registerAddress);
		if (registerAddress < 0x10) regAddr = "000" + regAddr;
		else if (registerAddress < 0x100) regAddr = "00" + regAddr;
			 else if (registerAddress < 0x1000) regAddr = "0" + regAddr;
		String ct = Integer.toHexString(count);
		if (count < 0x10) ct = "000" + ct;
		else if (count < 0x100) ct = "00" + ct;
			 else if (count < 0x1000) ct = "0" + ct;
		// Same layout as readHoldingRegisters with function code 04.
		retString = devAddr + "04" + regAddr + ct;
		retString = ":" + retString + getLRC(retString) + "\r\n";
		return retString.toUpperCase();
	}
	
	//function 0x01
	public String readCoils(int devAddress, int registerAddress, int count)
	{
		String retString = "";
		String devAddr = Integer.toHexString(devAddress);
		if (devAddress < 0x10) devAddr = "0" + devAddr;
		String regAddr = Integer.toHexString(registerAddress);
		if (registerAddress < 0x10) regAddr = "000" + regAddr;
		else if (registerAddress < 0x100) regAddr = "00" + regAddr;
			 else if (registerAddress < 0x1000) regAddr = "0" + regAddr;
		String ct = Integer.toHexString(count);
		if (count < 0x10) ct = "000" + ct;
		else if (count < 0x100) ct = "00" + ct;
			 else if (count < 0x1000) ct = "0" + ct;
		// count is a number of coils; a reply packs them as bits into bytes, and parseData returns
		// those bytes without splitting them.
		retString = devAddr + "01" + regAddr + ct;
		retString = ":" + retString + getLRC(retString) + "\r\n";
		return retString.toUpperCase();
	}
	
	//function 0x02
	public String readDiscreteInputs(int devAddress, int registerAddress, int count)
	{
		String retString = "";
		String devAddr = Integer.toHexString(devAddress);
		if (devAddress < 0x10) devAddr = "0" + devAddr;
		String regAddr = Integer.toHexString(registerAddress);
		if (registerAddress < 0x10) regAddr = "000" + regAddr;
		else if (registerAddress < 0x100) regAddr = "00" + regAddr;
			 else if (registerAddress < 0x1000) regAddr = "0" + regAddr;
		String ct = Integer.toHexString(count);
		if (count < 0x10) ct = "000" + ct;
		else if (count < 0x100) ct = "00" + ct;
			 else if (count < 0x1000) ct = "0" + ct;
		// Same layout as readCoils with function code 02.
		retString = devAddr + "02" + regAddr + ct;
		retString = ":" + retString + getLRC(retString) + "\r\n";
		return retString.toUpperCase();
	}
	
	/**
	 * Takes a reply as hex digits only, with no leading colon or CR LF, address first and LRC
	 * last. Element 0 of the result is the device address; the decoded values follow it.
	 */
	public int[] parseData(String data) throws UnsupportedFunctionException, LRCErrorException, WrongParserRequestException
	{
		// One element per byte, the LRC byte included.
		char[] Data = strToHex(data.toCharArray());
		
		String LRC = "";
		String LRCNew = "";
		if (Data.length > 1)
		{
			// The received LRC is the last two characters. Recomputing over all but the last
			// character works because strToHex drops the leftover odd digit, which leaves exactly
			// the bytes before the LRC. The comparison is case-sensitive and getLRC returns
			// uppercase, so the received digits must be uppercase too.
			LRC = data.substring(data.length() - 2, data.length());
			LRCNew = getLRC(data.substring(0, data.length() - 1));
			if (LRCNew.length() < 2) LRCNew = "0"+LRCNew;
			if (!LRC.equals(LRCNew))
			{
				LOG.info("data= " + data);
				LOG.info("LRC= " + LRC);
				LOG.info("LRC calc= " + LRCNew);
				throw new LRCErrorException("");
			}
		}
		int[] ret = null;
			
		if (Data.length > 3)
		{
			// Runs before decoding so the reads below stay inside Data. For 01 to 04, the byte
			// count in Data[2] must fit after the three header bytes; for 05 and 06, the address
			// and value need six bytes.
			switch (Data[1])
			{
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
				if (Data[2] + 3 > Data.length) throw new WrongParserRequestException("");
				break;
			case 0x05:
			case 0x06:
				if (Data.length < 6) throw new WrongParserRequestException("");
				break;
			default:
				break;
			}
			switch (Data[1]) //switch over function command
			{
			case 0x01:
				//reading coils array
				if (Data.length > 3)
				{
					// One element per data byte after the address: reply 01 01 02 CD 01 plus LRC
					// yields {1, 0xCD, 0x01}.
					ret = new int[Data[2] + 1];
					ret[0] = Data[0];
					for (int i = 0; i < Data[2]; i++)
						ret[1 + i] = Data[3 + i];					
				}
				break;
			
			case 0x02:
				//reading inputs
				if (Data.length > 3)
				{
					// Same extraction as for coils.
					ret = new int[Data[2] + 1];
					ret[0] = Data[0];
					for (int i = 0; i < Data[2]; i++)
						ret[1 + i] = Data[3 + i];					
				}
				break;
			
			case 0x03:
				//reading holding registers
				if (Data.length > 3)
				{
					// Joins bytes big-endian into 16-bit registers; i walks odd offsets, so Data[2
					// + i] is each high byte. Byte count 4 with bytes 00 0A 01 02 yields {address,
					// 0x000A, 0x0102}.
					ret = new int[(Data[2] / 2) + 1];
					ret[0] = Data[0];
					for (int i = 1; i < Data[2]; i+=2)
						ret[1 + (i / 2)] = (Data[2 + i] << 8) + Data[2 + i + 1];					
				}
				break;
			
			case 0x04:
				//reading input registers
				if (Data.length > 3)
				{
					// Same decoding as for holding registers.
					ret = new int[(Data[2] / 2) + 1];
					ret[0] = Data[0];
					for (int i = 1; i < Data[2]; i+=2)
						ret[1 + (i / 2)] = (Data[2 + i] << 8) + Data[2 + i + 1];
				}
				break;
			
			case 0x05:
				//write single coil
				if (Data.length > 3)
				{
					ret = new int[2];
					ret[0] = Data[0];
					// The reply repeats the request: Data[2] and Data[3] are the output address,
					// and the value is rebuilt from Data[4] and Data[5], so an FF00 reply returns
					// 0xFF00.
					ret[1] = (Data[4] << 8) + Data[5];
				}
				break;
			
			case 0x06:
				//write single register
				if (Data.length > 3)
				{
					ret = new int[2];
					ret[0] = Data[0];
					// Returns the register value repeated in the reply, as for function 05.
					ret[1] = (Data[4] << 8) + Data[5];
				}
				break;
			
			case 0x0F:
				//write array of coils
				if (Data.length > 3)
				{
					// Only the address is returned; the start address and count in the reply are
					// not read.
					ret = new int[1];
					ret[0] = Data[0];
				}
				break;
			
			case 0x10:
				//write array of registers
				if (Data.length > 3)
				{
					ret = new int[1];
					ret[0] = Data[0];
				}
				break;
			
			// A function code with its high bit clear that is not listed above leaves ret null, so
			// the method returns null.
			default:
				//no such function, or error response (function code with high bit set)
				if ((Data[1] & 0x80) != 0) throw new UnsupportedFunctionException("");
				break;
			}
		}
		else throw new WrongParserRequestException("");
		
		return ret;
	}
	
	/**
	 * Builds a reply frame for the given device and function. The start address and count are sent
	 * only for functions 0F and 10. When data holds values, a byte count of twice its length goes
	 * before them.
	 */
	public String generateAnswer(int devAddress, int functionNumber, int startRegisterAddress, int registersCount, int[] data) throws UnsupportedFunctionException, LRCErrorException
	{
		String ret = "";
		String devAddr = Integer.toHexString(devAddress);
		if (devAddress < 0x10) devAddr = "0" + devAddr;
		String regAddr = Integer.toHexString(startRegisterAddress);
		if (startRegisterAddress < 0x10) regAddr = "000" + regAddr;
		else if (startRegisterAddress < 0x100) regAddr = "00" + regAddr;
			 else if (startRegisterAddress < 0x1000) regAddr = "0" + regAddr;
		String ct = Integer.toHexString(registersCount);
		if (registersCount < 0x10) ct = "000" + ct;
		else if (registersCount < 0x100) ct = "00" + ct;
			 else if (registersCount < 0x1000) ct = "0" + ct;
		
		String func = Integer.toHexString(functionNumber);
		if (functionNumber < 0x10) func = "0" + func;
		ret = devAddr + func;
		// A write of several coils or registers is answered with its start address and count.
		if (functionNumber == 0x0F || functionNumber == 0x10) ret = ret + regAddr + ct;
		
		// When data is null or empty, no byte count and no values follow.
		if (data != null)
		{
			// The byte count stays two hex digits while the array holds at most 127 values.
			if (data.length > 0)
			{
				String datLength = Integer.toHexString(data.length * 2);
				if (data.length * 2 < 0x10) datLength = "0" + datLength;
				ret = ret + datLength;
			}
			
			for (int i = 0; i < data.length; i++)
			{
				// Casting to short keeps the low 16 bits, and %X prints a short as unsigned, so -1
				// becomes FFFF and 0x12345 becomes 2345. The padding below widens shorter results
				// to four digits, for example 05 to 0005.
				String dat = String.format("%02X", (short)data[i]);
				if (dat.length() == 1) dat = "000" + dat;
				if (dat.length() == 2) dat = "00" + dat;
				if (dat.length() == 3) dat = "0" + dat;	
				ret += dat;
			}
		}
		
		ret = ":" + ret + getLRC(ret) + "\r\n";
		
		return ret.toUpperCase();
	}
	
	public String writeFileRecord(int addr, int fileNumber, int recordNumber, char[] data)
	{
		String ret = "";
		String devAddr = Integer.toHexString(addr);
		if (addr < 0x10) devAddr = "0" + devAddr;
		String fileNum = Integer.toHexString(fileNumber);
		if (fileNumber < 0x10) fileNum = "000" + fileNum;
		else if (fileNumber < 0x100) fileNum = "00" + fileNum;
			 else if (fileNumber < 0x1000) fileNum = "0" + fileNum;
		String recNum = Integer.toHexString(recordNumber);
		if (recordNumber < 0x10) recNum = "000" + recNum;
		else if (recordNumber < 0x100) recNum = "00" + recNum;
			 else if (recordNumber < 0x1000) recNum = "0" + recNum;
		// The record length counts 16-bit words, one per char of data.
		int recordLength = data.length;
		String recLength = Integer.toHexString(recordLength);
		if (recordLength < 0x10) recLength = "000" + recLength;
		else if (recordLength < 0x100) recLength = "00" + recLength;
			 else if (recordLength < 0x1000) recLength = "0" + recLength;
		String dat = "";
		String tmp = "";
		for (int i = 0; i < data.length; i++)
		{
			// Each char is a 16-bit word, so it fits four hex digits; the padding is chosen by how
			// many digits the text has.
			tmp = Integer.toHexString(data[i]).toUpperCase();
			if (tmp.length() < 2) tmp = "000" + tmp;
			else if (tmp.length() < 3) tmp = "00" + tmp;
				 else if (tmp.length() < 4) tmp = "0" + tmp;
			dat += tmp;
		}
		
		// The byte count covers only this sub-request and is half its hex length. File 4, record
		// 7, data {0x06AF, 0x04BE} gives 06 0004 0007 0002 06AF 04BE: 22 digits, so the count is
		// 0B.
		ret = "06" + fileNum + recNum + recLength + dat;
		int bytesCount = ret.length() / 2;
		String bCount = Integer.toHexString(bytesCount);
		if (bytesCount < 0x10) bCount = "0" + bCount;
		
		ret = devAddr + "15" + bCount + ret;
		
		ret = ":" + ret + getLRC(ret) + "\r\n";
		
		return ret.toUpperCase();
	}
	
	/**
	 * Builds a function 14 request with one sub-request per record of every file, files in list
	 * order and records in the order they were added.
	 */
	public String readFileRecord(int addr, ModbusFileStructure mFileStructure)
	{
		ArrayList<String> requestPart = new ArrayList<String>(25);
		String ret = "";
		String devAddr = Integer.toHexString(addr);
		if (addr < 0x10) devAddr = "0" + devAddr;
		String rPart = "";
		
		int fileNumber = 0;
		int recordNumber = 0;
		int recordLength = 0;
		for (int i = 0; i < mFileStructure.getSize(); i++)
		{
			fileNumber = mFileStructure.getmFile().get(i).getfNumber();
			String fileNum = Integer.toHexString(fileNumber);
			if (fileNumber < 0x10) fileNum = "000" + fileNum;
			else if (fileNumber < 0x100) fileNum = "00" + fileNum;
				 else if (fileNumber < 0x1000) fileNum = "0" + fileNum;
			int recordNumberSize = mFileStructure.getmFile().get(i).getRecordNumbers().size();
			for (int j = 0; j < recordNumberSize; j++)
			{
				rPart = "06" + fileNum;
				recordNumber = mFileStructure.getmFile().get(i).getRecordNumbers().get(j);
				String recNum = Integer.toHexString(recordNumber);
				if (recordNumber < 0x10) recNum = "000" + recNum;
				else if (recordNumber < 0x100) recNum = "00" + recNum;
					 else if (recordNumber < 0x1000) recNum = "0" + recNum;
				rPart = rPart + recNum;
				recordLength = mFileStructure.getmFile().get(i).getRecordLength().get(j);
				String recLength = Integer.toHexString(recordLength);
				if (recordLength < 0x10) recLength = "000" + recLength;
				else if (recordLength < 0x100) recLength = "00" + recLength;
					 else if (recordLength < 0x1000) recLength = "0" + recLength;
				rPart += recLength;
				requestPart.add(rPart);
			}
		}
		
		int requestsLength = requestPart.size();
		for (int i = 0; i < requestsLength; i++)
		{
			ret += requestPart.get(i);
		}
		
		// Each sub-request is 14 hex digits, so the byte count is 7 per record: one file with two
		// records gives 14, written 0E. An empty structure gives byte count 00 and no
		// sub-requests.
		int bytesCount = ret.length() / 2;
		String bCount = Integer.toHexString(bytesCount);
		if (bytesCount < 0x10) bCount = "0" + bCount;
		
		ret = devAddr + "14" + bCount + ret;
		
		ret = ":" + ret + getLRC(ret) + "\r\n";
		
		return ret.toUpperCase();
	}
}
