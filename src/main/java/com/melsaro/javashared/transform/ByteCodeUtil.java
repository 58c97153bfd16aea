package com.melsaro.javashared.transform;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class that allows extracting information from ByteCode
 */
public class ByteCodeUtil
{
	// Constant pool tag values
	public static final int CONSTANT_Utf8	 				=  1;
	public static final int CONSTANT_Integer 				=  3;
	public static final int CONSTANT_Float	 				=  4;
	public static final int CONSTANT_Long					=  5;
	public static final int CONSTANT_Double	 				=  6;
	public static final int CONSTANT_Class		   			=  7;					
	public static final int CONSTANT_String	  				=  8;
	public static final int CONSTANT_Fieldref	 			=  9;
	public static final int CONSTANT_Methodref		   		= 10;
	public static final int CONSTANT_InterfaceMethodref		= 11;
	public static final int CONSTANT_NameAndType			= 12;
	public static final int CONSTANT_MethodHandle			= 15; 
	public static final int CONSTANT_MethodType			    = 16;
	public static final int CONSTANT_InvokeDynamic			= 18;
		
	// Predefined sizes
	private static final int MAGIC_SIZE					  = 4;
	private static final int MINOR_SIZE					  = 2;
	private static final int MAJOR_SIZE					  = 2;
	private static final int CP_COUNT_SIZE			  	  = 2;
	private static final int ACCESS_FLAGS_SIZE	  		  = 2;
	private static final int TAG_SIZE					  = 1;
	private static final int STRING_LENGTH_SIZE			  = 2;
	private static final int U1_SIZE					  = 1;
	private static final int U2_SIZE					  = 2;
	private static final int U4_SIZE					  = 4;
	
	/**
	Reads the name of the class defined by the given byte code.
	The this_class field follows the access flags right after the constant pool; it holds the
	constant pool index of a Class entry, whose name index points to the Utf8 entry with the name.

	@param  byteCode the class file bytes.
  	@return the internal name of the class.
	*/
	public static String getClassName(byte[] byteCode)   
	{		
		// Read inside out: the offset past the pool is the access flags, and +2 reaches
		// this_class. Its Class entry's name index, just after the tag, leads to the Utf8 entry.
		int nameEntryOffset = findCPEntryOffset(byteCode,getShort(byteCode,findCPEntryOffset(byteCode, getShort(byteCode,findCPEntryOffset(byteCode,-1) +
								ACCESS_FLAGS_SIZE)) + TAG_SIZE));				
		int length = getShort(byteCode, nameEntryOffset + TAG_SIZE);
		return new String(byteCode,nameEntryOffset + TAG_SIZE + STRING_LENGTH_SIZE, length);
	}

	/**
	Finds the offset of a constant pool entry within the byte code.
	A negative index gives the offset just past the constant pool.
	@param  byteCode the class file bytes.
	@param  index the index of the constant pool entry.
	*/
	private static int findCPEntryOffset(byte[] byteCode, int index)
	{    		
  		int counter;
	  	// The first entry starts at byte 10: magic 4 + minor 2 + major 2 + count 2.
	  	int offset = MAGIC_SIZE + MINOR_SIZE + MAJOR_SIZE + CP_COUNT_SIZE;
	  	int constantPoolCount = getShort(byteCode,MAGIC_SIZE + MINOR_SIZE + MAJOR_SIZE);
	  	if (index < 0) 
	  	{
			// constant_pool_count is one more than the number of entries, so walking to it lands
			// just past the pool.
			index = constantPoolCount;
	  	}
	  	
	  	if (index > constantPoolCount) 
	  	{
			throw new IllegalArgumentException("Cannot get constant pool entry " + index + ", there are only " + constantPoolCount);
	  	}
	       
		// Indices start at 1, so entries 1..index-1 are skipped; index 3 skips entries 1 and 2.
		for (counter = 1; counter < index; counter++) 
		{
		    switch (byteCode[offset++]) 
		    {
		    	case CONSTANT_Utf8:
		    		// A Utf8 entry is a 2-byte length followed by that many bytes.
		    		offset += getShort(byteCode, offset) + STRING_LENGTH_SIZE;
		    		break;
		    				
		    	case CONSTANT_Integer:
		    	case CONSTANT_Float:
		    	case CONSTANT_Fieldref:
		    	case CONSTANT_Methodref:
		    	case CONSTANT_InterfaceMethodref:
		    	case CONSTANT_NameAndType:
					offset += U4_SIZE;
		    		break;
				
		    	case CONSTANT_Long:
		    	case CONSTANT_Double:
		    		offset += U4_SIZE + U4_SIZE;
		      		// Long and Double take two pool slots, so the counter advances twice.
		      		counter++;
		      		break;
				
		    	case CONSTANT_Class:
		    	case CONSTANT_String:
		    		offset += U2_SIZE;
		    		break;
		    		
		    	case CONSTANT_MethodHandle: 
		    		offset += U1_SIZE;
			     	offset += U2_SIZE;
		     		break;
				    	
		    	case CONSTANT_MethodType:
		      		offset += U2_SIZE;
		      		break;
		      	
		    	case CONSTANT_InvokeDynamic:
			      	offset += U2_SIZE;       
			      	offset += U2_SIZE;
			      	break;
		    }
		}
		return offset;
	}

	// Reads a big endian unsigned short at the given offset.
	private static int getShort(byte[] byteCode, int offset)
	{
		int hiByte = byteCode[offset] & 0xff;
		int loByte = byteCode[offset + 1] & 0xff;

		// The masks stop negative bytes from sign-extending; bytes 0x01 0x2C give 300.
		return (hiByte << 8) + loByte;	
	}

	public static void main(String[] args) throws IOException
	{
		// Prints the class name of the file given as the first argument.
		File file = new File(args[0]);
		byte[] byteCode = new byte[(int)file.length()];

		InputStream in = new BufferedInputStream(new FileInputStream(file));
		in.read(byteCode);
		in.close();

		System.out.println(getClassName(byteCode));
	}
}
