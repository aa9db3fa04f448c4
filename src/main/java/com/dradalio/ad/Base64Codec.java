/*
 * Converts between bytes and standard Base64 text, using the A-Z, a-z, 0-9, +, / alphabet with =
 * padding. A static block builds encodeTable (index to character) and decodeTable (ASCII code to
 * 6-bit value, -1 otherwise). encode packs each 3 bytes into 4 characters and pads a trailing 1 or
 * 2 bytes. decode strips spaces, tabs and line breaks, then turns each 4 characters back into 3
 * bytes, returning null on a bad length, character or padding.
 */
package com.dradalio.ad;

public final class Base64Codec
{
    private static final byte[] decodeTable = new byte[128];//自动解码的表
    private static final char[] encodeTable = new char[64];//自动编码表
    static
    {
    	//全部清空默认为-1
        for ( int i = 0; i < decodeTable.length; i++ ) {
            decodeTable[i] = -1;
        }
        //有大写字母的做解码转换
        for ( int i = 'Z'; i >= 'A'; i-- ) {
            decodeTable[i] = (byte) ( i - 'A' );
        }
        //有小写字母的做解码转换
        for ( int i = 'z'; i >= 'a'; i-- ) {
            decodeTable[i] = (byte) ( i - 'a' + 26);
        }
        
        ///有数字的做解码转换
        for ( int i = '9'; i >= '0'; i-- ) {
            decodeTable[i] = (byte) ( i - '0' + 52);
        }

        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        int i = 0;
        //连续的把A-z放入到被编码表里
        for(int j = 'A'; j <= 'Z'; j++, i++){
        	encodeTable[i] = (char)j;
        }
        for(int j = 'a'; j <= 'z'; j++,i++){
        	encodeTable[i] = (char)j;
        }
        for(int j = '0'; j <= '9'; j++,i++){
        	encodeTable[i] = (char)j;
        }
        encodeTable[i++] = '+';
        encodeTable[i] = '/';
      
    }

    /**
     * Encodes a byte array into a Base64 String.
     *
     * @param in Raw byte array to encode from.
     * @return a new Base64 String, or null if the input is null.
     */
    public static String encode(byte[] in ){

        if(in == null){
        	return null;
        }
        // bit3s is the input bit count. odd is 8 or 16 when 1 or 2 bytes remain after the full
        // 3-byte groups, and every group, partial or not, takes 4 characters: 5 bytes give 40
        // bits, one full group, odd 16 and 8 characters.
        int bit3s = in.length<<3;
        if(bit3s == 0){
        	return "";
        }
        int odd = bit3s %24;
        int dataLength = bit3s/24 ;

        char[] out = new char[(odd!=0? dataLength+1:dataLength)<<2];
        int ip =0;
        int op =0;
        for(int group = 0; group < dataLength; group++){
        	byte valueHigt = in[ip++];
        	byte valueMid = in[ip++];
        	byte valueLow = in[ip++];
        	byte vHigt = (byte)(valueMid &0xf);
        	byte vMid = (byte)(valueHigt &0x3);
        	// Bytes are signed, so shifting a negative one copies the sign bit. The XOR with 0xc0,
        	// 0xf0 or 0xfc clears those copies, so 0xFF >> 2 yields 63, not -1.
        	byte vLow = (valueHigt &0xffffff80)==0?(byte)(valueHigt >>2):(byte)((valueHigt >>2)^0xc0);
        	byte vl1 = (valueMid &0xffffff80)==0?(byte)(valueMid >>4):(byte)((valueMid >>4)^0xf0);
        	byte vl0 = (valueLow &0xffffff80)==0?(byte)(valueLow >>6):(byte)((valueLow >>6)^0xfc);
        	//按照3个字节进行打包
        	out[op++] = encodeTable[vLow];
        	// The four characters take the first byte's top 6 bits, then its low 2 with the
        	// second's high nibble, then the second's low nibble with the third's top 2, then the
        	// third's low 6.
        	out[op++] = encodeTable[vl1|(vMid<<4)];
        	out[op++] = encodeTable[(vHigt<<2)|vl0];
        	out[op++] = encodeTable[valueLow&0x3f];
        }
        //处理剩余的1个或2个字节
        if(odd == 8){
        	// One leftover byte gives two characters plus ==. The byte 'A' (65) gives 65 >> 2 =
        	// 16, which is 'Q', and (65 & 3) << 4 = 16, also 'Q', so "QQ==".
        	byte valueHigt = in[ip];
        	byte vMid = (byte)(valueHigt &0x3);
        	byte vLow = (valueHigt &0xffffff80)==0?(byte)(valueHigt >>2):(byte)((valueHigt >>2)^0xc0);
        	out[op++] = encodeTable[vLow];
        	out[op++] = encodeTable[vMid<<4];
        	out[op++] = '=';
        	out[op] = '=';
        }else if(odd == 16){
        	byte valueHigt = in[ip];
        	byte valueMid = in[ip+1];
        	byte vHigt = (byte)(valueMid &0xf);
        	byte vMid = (byte)(valueHigt &0x3);
        	byte vLow = (valueHigt &0xffffff80)==0?(byte)(valueHigt >>2):(byte)((valueHigt >>2)^0xc0);
        	byte vl1 = (valueMid &0xffffff80)==0?(byte)(valueMid >>4):(byte)((valueMid >>4)^0xf0);
        	out[op++] = encodeTable[vLow];
        	out[op++] = encodeTable[vl1|(vMid<<4)];
        	out[op++] = encodeTable[vHigt<<2];
        	out[op] = '=';
        }
        return new String(out);
    }

    private static boolean isPadding(char c ){
    	return c == '=';
    }
    private static boolean isBase64Char(char c )
    {
	    // 0xFF cast to byte is -1, the value the static block gives every code outside the
	    // alphabet, '=' included.
	    return (c < 128) && (decodeTable[c] != (byte) 0xFF);
	}
    /**
     * Decodes a Base64 String, ignoring spaces, tabs and line breaks.
     *
     * @param sequence Base64 String.
     * @return the decoded bytes, or null if the input is null or malformed.
     */
    public static byte[] decode(String sequence ){
    	if(sequence == null){
    		return null;
    	}
    	char[] src = sequence.toCharArray();
        // 过滤特殊字符
        int inLength = 0;
        if (src != null)
        {
        	 // Filtering writes back into the same array; the write index never passes the read
        	 // index.
        	 char[] ins = src;
	        for (int it = 0, len = ins.length; it < len; it++)
	        {
	            if ( (ins[it] == ' ') || (ins[it] == '\r') || (ins[it] == '\n') || (ins[it] == '\t' ))
	            {	//在此过滤掉特殊的转义字符
	            }
	            else
	            {	
	                src[inLength++] = ins[it];
	            }
	        }
        }
    	//如果字符长度不是4的倍数，格式错误
        if(inLength%4!=0){
        	return null;
        }
        int csLength = inLength /4;	//	每4个字符解码为3个字节
        if(csLength == 0){// 无内容
        	return new byte[0];
        }
        byte[] out = new byte[csLength*3];
        int inp = 0;
        int outp = 0;
        // Every group but the last needs four alphabet characters, so an early '=' yields null.
        for(int i = 0; i<csLength-1;i++){
        	char x1 =src[inp++];
        	char x2 =src[inp++];
        	char x3 = src[inp++];
        	char x4 = src[inp++];
        	if(!isBase64Char(x1)||!isBase64Char(x2)||!isBase64Char(x3)||!isBase64Char(x4)){
        		return null;
        	}
        	byte b1 = decodeTable[x1];
        	byte b2 = decodeTable[x2];
        	byte b3 = decodeTable[x3];
        	byte b4 = decodeTable[x4];
        	out[outp++] =(byte)((b1<<2)|(b2>>4));
        	out[outp++] =(byte)(((b2&0xf)<<4)|(b3>>2&0xf));
        	out[outp++] =(byte)((b3<<6)|b4);

        }
        // The last group sets the final length. Four alphabet characters keep all 3 bytes, two
        // plus "==" keep 1, and three plus "=" keep 2; any other mix returns null.
        char x1 = src[inp++];
        char x2 = src[inp++];
        if(isBase64Char(x1)&&isBase64Char(x2)){
        	byte b1 = decodeTable[x1];
        	byte b2 = decodeTable[x2];
        	x1 = src[inp++];
        	x2 = src[inp++];
        	if(isBase64Char(x1) && isBase64Char(x2)){//两个满字符 
        		byte b3 = decodeTable[x1];
        		byte b4 = decodeTable[x2];
            	out[outp++] =(byte)((b1<<2)|(b2>>4));
            	out[outp++] =(byte)(((b2&0xf)<<4)|(b3>>2&0xf));
            	out[outp++] =(byte)(b4|(b3<<6));
            	return out;
        	}else
        	if(isPadding(x1)&&isPadding(x2)){
        		// The bits dropped by "==" must be zero. "QQ==" gives b1 = b2 = 16 with low nibble
        		// 0, and one byte (16 << 2) | (16 >> 4) = 65.
        		if( (b2&0xf) != 0)	// checking vaildity
        		{
        			return null;
        		}
        		byte []out2 = new byte[(csLength-1)*3+1];
        		System.arraycopy(out,0,out2,0,(csLength-1)*3);
        		out2[outp]  =(byte)(b1<<2|b2>>4);	//处理解码数据
        		return out2;

        	}else       	
        	if (!isPadding(x1)&&isPadding(x2))
        	{
        		byte b3 = decodeTable[x1];	
        	  	// Here the low 2 bits of the third value must be zero. "QUI=" gives 16, 20 and 8,
        	  	// and the bytes 65 and (4 << 4) | 2 = 66.
        	  	if( (b3&0x3) != 0)	// checking vaildity
            	{
            			return null;
            	}
        		byte []out2 = new byte[(csLength-1)*3+2];
        		System.arraycopy(out,0,out2,0,(csLength-1)*3);
        		
        		out2[outp++]  =(byte)((b1<<2)|(b2>>4));
        		out2[outp]=(byte)(((b2&0xf)<<4)|(b3>>2&0xf));
        		return out2;
        	}else{ return null;}
        }
        else {
        	return null;
        }
    }
}
