package com.fenvilia.util;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 *<h1>BXLUtility</h1><br>
 *BXL-SDK for Android Utility class 
 *library method group
 *
 */
public final class BXLUtility {


	/**
    *(EN)Conversion from byte array to hex string 
    *
    *(JA)バイト配列から16進数文字列への変換
    *
    *@param data (EN). byte array<br>
    *            (JA)バイト配列
    *            
    *@return (EN). hex string<br>
    *        (JA)16進数文字列
    *         
 	*/
	public static String toHexString(byte[] data) {
		// A null array yields null rather than an empty string.
		if (data == null) {
			return null;
		}
	    StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff turns a negative byte such as -96 into 160, so it prints "a0"
            // instead of "ffffffa0".
            String hex = Integer.toHexString(data[i] & 0xff);
	        // Single-digit values get a leading zero, so every byte takes exactly two characters:
	        // 0x0A prints as "0a".
	        if (hex.length() == 1) {
	        	sb.append("0");
            }
            sb.append(hex);
            // A space goes only between bytes, never after the last one: {0x00, 0xA0} gives "00
            // a0".
            if ( i < data.length-1){
	        	sb.append(" ");
            }
	    }
	    return sb.toString();
	}


	/**
    *(EN)Linear search of the byte
    *
    *(JA)バイトの線形検索
    *
    *@param data  (EN). byte array(target data)<br>
    *             (JA)バイト配列(対象データ)
    *@param startIndex  (EN). start index to searching target<br>
    *                   (JA)検索対象の開始Index
    *@param endIndex  (EN). end index to searching target<br>
    *                 (JA)検索対象の終了Index
    *@param value  (EN). target<br>
    *              (JA)目的
    *            
    *@return (EN). position if index target is found else -1<br>
    *        (JA)Indexが対象である場合は位置は、-1が見つかりました
    *         
 	*/
	public static int linearSearch(byte[] data, int startIndex, int endIndex, byte value) {
        if (data.length < 0) {
            throw new IllegalArgumentException();
        }
        // The end index is exclusive and may equal data.length; startIndex above endIndex is not
        // rejected and simply finds nothing.
        if (startIndex < 0 || endIndex > (data.length)) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // Scans the half-open range [startIndex, endIndex) and returns the first match, so
        // duplicates report the lowest index.
        for (int i = startIndex; i < endIndex; i++) {
            if (data[i] == value) {
               return i;
            }
        }
        return -1;
	}	


	/**
    *(EN)Linear search of the byte
    *
    *(JA)バイトの線形検索
    *
    *@param data  (EN). byte array(target data)<br>
    *             (JA)バイト配列(対象データ)
    *@param value  (EN). target value<br>
    *              (JA)目標値
    *            
    *@return (EN). position if index target is found else -1<br>
    *        (JA)位置（見つかった場合）そうでなければ-1。
    *         
 	*/
	public static int linearSearch(byte[] data, byte value) {
        return linearSearch(data, 0, data.length, value);
    }


	/**
    *(EN)Bounds check for linear search
    *
    *(JA)ラインナP検索のバウンドチェック
    *
    *@param startIndex  (EN). start index to searching target<br>
    *                   (JA)検索対象の開始位置(index)
    *@param endIndex  (EN). end index to searching target<br>
    *                 (JA)検索対象の終了位置(index)
    *@param length  (EN). byte array length<br>
    *               (JA)バイト配列の長さ
    *         
 	*/
    private static void checkLinearSearchBounds(int startIndex, int endIndex, int length) {
        if (startIndex > endIndex) {
            throw new IllegalArgumentException();
        }
        if (startIndex < 0 || endIndex > length) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }
	
    
    /**
    *(EN)Linear search of the byte array
    *
    *(JA)バイトの線形検索
    *
    *@param data  (EN). byte array(target data)<br>
    *             (JA)バイト配列(対象データ)
    *@param key  (EN). byte array(target for searching)<br>
    *            (JA)バイト列（探索対象）
    *            
    *@return (EN). position if index target is found else the negative value ~data.length<br>
    *        (JA)位置（見つかった場合）そうでなければ負の値 ~data.length。
    *         
 	*/
    public static int linearSearch(byte[] data, byte[] key) {
        // On a miss this returns ~data.length, for example -5 for a 4-byte array, not -1.
        return linearSearch(data, 0, data.length, key);
    }
    
    
    /**
    *(EN)Linear search of the byte array
    *
    *(JA)バイトの線形検索
    *
    *@param data  (EN). byte array(target data)<br>
    *             (JA)バイト配列(対象データ)
    *@param startIndex  (EN). start index to searching target<br>
    *                   (JA)検索対象の開始位置(index)
    *@param endIndex  (EN). end index to searching target<br>
    *                 (JA)検索対象の終了位置(index)
    *@param key  (EN). byte array(target for searching)<br>
    *            (JA)バイト列（探索対象）
    *            
    *@return (EN). position if index target is found else the negative value ~endIndex<br>
    *        (JA)位置（見つかった場合）そうでなければ負の値 ~endIndex。
    *         
 	*/
    public static int linearSearch(byte[] data, int startIndex, int endIndex, byte[] key) {
        //(EN)param check.    (JA)引数チェック
        checkLinearSearchBounds(startIndex, endIndex, data.length);
        // Near the end, copyOfRange pads the window with zeros past data.length, so only windows
        // that fit in data are compared.
        for (int i = startIndex; i < endIndex && i + key.length <= data.length; i++) {
            // An empty key matches at once, so startIndex is returned when the range is non-empty.
            if (equals(copyOfRange(data, i, i + key.length), key)) {
                return i;
             }
           }
        // A miss returns the bitwise complement of endIndex, always negative, and -1 only when
        // endIndex is 0.
        return ~endIndex;
    }
	

	/**
     *(EN)Conversion from 16 hex string into  byte array.
     *Example te "00 A0" -> byte[]{0x00,0xA0}
     *
     *(JA)16進数文字列をバイト配列へ変換（例）“00A0” --> byte[]{0x00,0xA0}
     *
     *@param strSend  (EN). hex string<br>
     *        		  (JA)16進数文字列
     *            
     *@return (EN). byte array<br>
     *        (JA)バイト配列
     *         
 	 */
    public static byte[] stringToBytes(String strSend) {
        // Tokens are split on whitespace runs, so "00  A0", " 00 A0" and "00 A0" give the same bytes.
        String tempString[] = strSend.trim().split("\\s+");
        // The buffer holds one byte per token.
        ByteBuffer bb = ByteBuffer.allocate(tempString.length);
        for (int indexcount = 0; indexcount < tempString.length; indexcount++) {
            // Each token is parsed as base 16 and cast, so "A0" becomes (byte)0xA0, which is -96.
            bb.put((byte) Integer.parseInt(tempString[indexcount], 16));
        }
        return copyOfRange(bb.array(), 0, bb.position());
    }


    /**
     *(EN)Conversion from 16 hex string into  byte array.
     *
     *(JA)16進数文字列を変換
     *
     *@param str  (EN). hex string<br>
     *        		  (JA)16進数文字列
     *            
     *@return (EN). byte array<br>
     *        (JA)バイト配列
     *         
 	 */
	public static byte[] hexStringToByteArray(String str) {
		int len = str.length();
	    // Two characters make one byte with no separators: "00A0" gives {0x00, 0xA0}; an odd
	    // length throws on the final charAt(i+1).
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	    	// The high nibble is shifted four bits: 'A','0' gives (10 << 4) + 0 = 160.
	    	data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
						     + Character.digit(str.charAt(i+1), 16));
	    }
	    return data;
	}


    /**
     *(EN)Saves byte array data in the path.
     *(Debug purposes, for Testing purposes)
     *
     *(JA)バイト配列の文字列をpathに保存
     *(デバック用、テスト用)
     *
     *@param str  (EN). hex string<br>
     *        		  (JA)16進数文字列
     *         
 	 */
	@SuppressLint("SdCardPath")
	public static void saveBinary(String str) {
		// The millisecond timestamp makes a new file per call, so append is true only if two calls
		// share a millisecond.
		File filename = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/bxl_sdk"
					+ System.currentTimeMillis() + ".bin");
		boolean append = filename.exists();
		// Write errors are swallowed; the stream is closed whether or not write throws.
		try (FileOutputStream out = new FileOutputStream(filename, append)) {
		    out.write(stringToBytes(str));
		}
		catch(IOException e) {
		}
	}
	
	
	
	/**
     *(EN)Saves byte array data in the path.
     *(Debug purposes, for Testing purposes)
     *
     *(JA)バイト配列をpathに保存
     *(デバック用、テスト用)
     *
     *@param data  (EN). byte array data<br>
     *       		 (JA)バイト配列
     *          
 	 */
	@SuppressLint("SdCardPath")
	public static void saveBinary(byte[] data) {
		File filename = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/bxl_sdk"
					+ ".bin");
		// The fixed name means each call appends to the same file.
		boolean append = filename.exists();
		try (FileOutputStream out = new FileOutputStream(filename, append)) {
		    out.write(data);
		}
		catch(IOException e) {
		}
	}
	
	
	/**
     *(EN)Save IP to specified path.
     *(Debug purposes, for Testing purposes)
     *
     *(JA)バイト配列をpathに保存
     *(デバック用、テスト用)
     *
     *@param ip  (EN). byte array data<br>
     *       		 (JA)バイト配列
     *          
 	 */
	@SuppressLint("SdCardPath")
	public static void saveIPforDebug(byte[] ip) {
		File filename = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/bxl_sdk_ip"
					+ ".bin");
		// Without an append flag the file is overwritten on each call.
		try (FileOutputStream out = new FileOutputStream(filename)) {
		    out.write(ip);
		}
		catch(IOException e) {
		}
	}
	
	
	/**
    *(EN)Copy the specified byte array, beginning at from and extending to from + newLength.
    *
    *(JA)指定範囲のバイト配列をコピーする。
    *
    *@param original  (EN). original byte array data <br>
    *                 (JA)バイト配列・オリジナルデータ
    *@param from (EN). from index(include)<br>
    *            (JA)開始位置（含む）
    *@param to (EN). to index(exclude)<br>
    *            (JA)終了位置（含まない）
    *            
    *@return (EN). byte array data copied <br>
    *        (JA)コピーしたバイト配列データ
    *         
	*/
	public static byte[] copyOfRange(byte[] original, int from, int to) {
        
		//(EN)from < to check. (JA)from < to チェック
		// System.arraycopy throws NullPointerException, ArrayIndexOutOfBoundsException if length < 0)
		// but this methods needs IllegalArgumentException
		if (from > to) {
            throw new IllegalArgumentException();
        }
		
		//(EN)from input check. (JA)fromの入力チェック
		int originalLength = original.length;
        // The end is not checked against the length; the copy is sized to to-from and bytes past
        // the array end stay zero.
        if (from < 0 || from > originalLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int newLength = to - from;
		// Copies only what exists: from=3, to=6 on a 4-byte array copies one byte into a 3-byte
		// result.
		int copyLength = Math.min(newLength, originalLength - from);
		byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0, copyLength);
		return copy;
	}

	
	/**
	*(EN)Ensures byte array comparison
	*
	*(JA)バイト配列の比較を確実にする
	*
	*@param array1  (EN). byte array 1<br>
	*               (JA)バイト配列 1
	*@param array2  (EN). byte array 2<br>
	*               (JA)バイト配列 2
	*            
	*@return (EN). result of comparison <br>
	*        (JA)比較結果
 	*         
	*/
	public static boolean equals(byte[] array1, byte[] array2) {
		// The same reference, including both null, counts as equal.
		if (array1 == array2) {
			return true;
		}

		if (array1 == null || array2 == null || array1.length != array2.length) {
			return false;
		}
		
		for (int index = 0; index < array1.length; index++) {
			if (array1[index] != array2[index]) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	*(EN)Ensures byte array comparison
	*
	*(JA)バイト配列の比較を確実にする
	*
	*@param array1  (EN). byte array 1<br>
	*               (JA)バイト配列 1
	*@param array2  (EN). byte array 2<br>
	*               (JA)バイト配列 2
	*@param length  (EN). length of array<br>
	*               (JA)バイト配列の長さ
	*            
	*@return (EN). result of comparison <br>
	*        (JA)比較結果
 	*         
	*/
	public static boolean equals(byte[] array1, byte[] array2, int length) {
		if (array1 == array2) {
			return true;
		}
		
		// Only the first length bytes are compared; longer arrays with matching prefixes are
		// equal.
		if (array1 == null || array2 == null || array1.length < length || array2.length < length) {
			return false;
		}
		
		for (int index = 0; index < length; index++) {
			if (array1[index] != array2[index]) {
				return false;
			}
		}
		return true;
	}
}
