/*
 * Checks Modbus ASCII request frames, reply parsing and answer generation against frames worked
 * out by hand. A frame is a colon, then upper-case hex for the address, function, data and LRC,
 * then CRLF. parseData takes the hex without the colon or CRLF and returns the address followed by
 * the values.
 */
package ru.privemex.hardware.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * Frames worked out by hand: LRC = two's complement of the byte sum.
 */
public class ModbusASCIITest {
	private final ModbusASCII modbus = new ModbusASCII();

	@Test
	public void readRequestsCarryAddressFunctionRegisterCountAndLrc() {
		// LRC worked out: the bytes 01 01 00 13 00 25 sum to 0x3A, and 0x100 − 0x3A = 0xC6.
		assertEquals(":010100130025C6\r\n", modbus.readCoils(1, 0x13, 0x25));
		assertEquals(":110200C4001613\r\n", modbus.readDiscreteInputs(0x11, 0xC4, 0x16));
		assertEquals(":1103006B00027F\r\n", modbus.readHoldingRegisters(0x11, 0x6B, 2));
		assertEquals(":110400080001E2\r\n", modbus.readInputRegisters(0x11, 8, 1));
	}

	@Test
	public void writeRequestsCarryTheirValues() throws Exception {
		assertEquals(":110500ACFF003F\r\n", modbus.writeSingleCoil(0x11, 0xAC, modbus.COIL_STATE_ON));
		assertEquals(":110600010003E5\r\n", modbus.writeSingleRegister(0x11, 1, 3));
		// four hex digits a coil under a byte count of two a coil
		assertEquals(":110F001300020400CD0001F9\r\n", modbus.writeMultipleCoils(0x11, 0x13, new int[] { 0xCD, 0x01 }));
		// The byte count 04 is two bytes for each register, and 0x102 is padded to 0102.
		assertEquals(":11100001000204000A0102CB\r\n", modbus.writeMultipleRegisters(0x11, 1, new int[] { 0x0A, 0x102 }));
		// A write of 128 registers is rejected with this exception.
		assertThrows(ModbusASCII.unavailableCountRegistersException.class, () -> modbus.writeMultipleRegisters(1, 0, new int[128]));
	}

	@Test
	public void fileRecordRequestsHoldOneSubRequestARecord() {
		ModbusASCII.ModbusFileStructure files = new ModbusASCII.ModbusFileStructure(4, 1, 2);
		ModbusASCII.ModbusFile file = new ModbusASCII.ModbusFile(3);
		file.addRecord(9, 2);
		files.add(file);
		// The byte count 0E, which is 14, covers two sub-requests of 7 bytes, each holding
		// reference type 06, file, record and length: first file 4, record 1, length 2 from the
		// structure, then file 3, record 9, length 2.
		assertEquals(":11140E0600040001000206000300090002AC\r\n", modbus.readFileRecord(0x11, files));
		// The byte count 09 is the 7 header bytes plus the one two-byte value.
		assertEquals(":1115090600040007000106AF0A\r\n", modbus.writeFileRecord(0x11, 4, 7, new char[] { 0x06AF }));
	}

	@Test
	public void parsesRepliesToTheirValues() throws Exception {
		// Coil data come back byte by byte, and register data come back as 16-bit words.
		assertArrayEquals(new int[] { 0x11, 0x0A, 0x11 }, modbus.parseData("1101020A11D1"));
		assertArrayEquals(new int[] { 0x11, 0x022B, 0x0064 }, modbus.parseData("110304022B006457"));
		assertArrayEquals(new int[] { 0x11, 0xFF00 }, modbus.parseData("110500ACFF003F"));
		assertArrayEquals(new int[] { 0x11, 0x0003 }, modbus.parseData("110600010003E5"));
		// A write-multiple reply carries only the echoed start and count, so just the address is
		// returned.
		assertArrayEquals(new int[] { 0x11 }, modbus.parseData("111000010002DC"));
		assertNull("an unknown function without the high bit", modbus.parseData("11410001AD"));
	}

	@Test
	public void rejectsBadReplies() {
		// The last digit is one off the correct LRC, 57.
		assertThrows(ModbusASCII.LRCErrorException.class, () -> modbus.parseData("110304022B006458"));
		// The LRC is valid here, but the reply stops before any byte count or data.
		assertThrows(ModbusASCII.WrongParserRequestException.class, () -> modbus.parseData("1103EC"));
		// The LRC is valid and the byte count says 4, but only two data bytes follow.
		assertThrows(ModbusASCII.WrongParserRequestException.class, () -> modbus.parseData("1103040000E8"));
		// Function 0x83 has its high bit set, so this is an exception reply, which is rejected as
		// unsupported.
		assertThrows(ModbusASCII.UnsupportedFunctionException.class, () -> modbus.parseData("1183026A"));
	}

	@Test
	public void generatesAnswersWithByteCountAndFourDigitValues() throws Exception {
		// -1 is written as its low 16 bits, FFFF, and is parsed back as 0xFFFF, not as -1.
		assertEquals(":110304022BFFFFBD\r\n", modbus.generateAnswer(0x11, 3, 0x6B, 2, new int[] { 0x22B, -1 }));
		// For function 0x10 the answer echoes start 1 and count 2, so no values are needed.
		assertEquals(":111000010002DC\r\n", modbus.generateAnswer(0x11, 0x10, 1, 2, null));
		assertArrayEquals(new int[] { 0x11, 0x022B, 0xFFFF }, modbus.parseData("110304022BFFFFBD"));
	}
}
