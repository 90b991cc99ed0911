/*
 * Byte, string, file and logging helpers for audio data. init must run first to record the app's
 * files directory, which getFilePath returns and getSDPath falls back to when external storage is
 * not mounted. The byte helpers copy through memcpy, which clamps lengths to both arrays.
 * WriteWaveFileHeader emits a 44-byte PCM RIFF header, and traceHex dumps buffers to the log 16
 * bytes per line. Checked exceptions are printed rather than thrown.
 */
package com.mf.mpos.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MfAudioMisc 
{
	private static String m_app_data_path = null;
	private static Context appctx = null;
	public static String BytesToStr(byte[] buf, int offs, int len, String encode)
	{
		// The result is empty both for len <= 0 and for an unsupported encoding name.
		String strret = "";
		
		if( len > 0 )
		{
			byte[] tmpbuf = getByteArray(buf, offs, len);
			
			try 
			{
				strret = new String(tmpbuf, encode );
			} catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
				strret = "";
			}
		}
		
		return strret;
	}
	
	/**
	 * Treats buf as a C-style string: bytes up to the first zero are decoded as UTF-8, so
	 * {0x41,0x42,0x00,0x43} gives "AB"; with no zero the whole array is used.
	 */
	public static String BytesToStrByJni( byte[] buf )
	{
		int len = 0;
		
		for( ; len < buf.length; len++ )
		{
			if( buf[len] == 0 )
				break;
		}
		
		if( len >= buf.length )
			len = buf.length;
		
		return BytesToStr(buf, 0, len, "UTF8");
	}
	
	public static void Sleep( long sleeptime )
	{
		try {
			Thread.sleep(sleeptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes a little-endian 44-byte header; block align and bits per sample are fixed at 4 and
	 * 16, while the channel count comes from the caller.
	 */
	public static void WriteWaveFileHeader(FileOutputStream output, long wav_size, long total_data_len, long sample_rate,int channels, long byteRate) 
	{
		//save to file
        byte[] header = new byte[44];
        
        header[0] = 'R';  // RIFF/WAVE header
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte) (total_data_len & 0xff); //file-size (equal file-size - 8)
        header[5] = (byte) ((total_data_len >> 8) & 0xff);
        header[6] = (byte) ((total_data_len >> 16) & 0xff);
        header[7] = (byte) ((total_data_len >> 24) & 0xff);
        header[8] = 'W';  // Mark it as type "WAVE"
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';  // Mark the format section 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16;   // 4 bytes: size of 'fmt ' chunk, Length of format data.  Always 16
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1;    // format = 1 (PCM)
        header[21] = 0;
        header[22] = (byte) channels;
        header[23] = 0;
        // Multi-byte fields are stored low byte first, so sample_rate 8000 (0x1F40) becomes 0x40,
        // 0x1F, 0x00, 0x00.
        header[24] = (byte) (sample_rate & 0xff);
        header[25] = (byte) ((sample_rate >> 8) & 0xff);
        header[26] = (byte) ((sample_rate >> 16) & 0xff);
        header[27] = (byte) ((sample_rate >> 24) & 0xff);
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        header[32] = (byte) (2 * 16 / 8);  // block align
        header[33] = 0;
        header[34] = 16;  // bits per sample
        header[35] = 0;
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte) (wav_size & 0xff);
        header[41] = (byte) ((wav_size >> 8) & 0xff);
        header[42] = (byte) ((wav_size >> 16) & 0xff);
        header[43] = (byte) ((wav_size >> 24) & 0xff);
        
        try {
			output.write(header, 0, 44);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gives two uppercase hex digits per byte and masks the sign, so (byte)-1 gives "FF" and 10
	 * gives "0A".
	 */
	public static String byte2asc(byte b) 
	{		
		String temp = Integer.toHexString(b&0xFF).toUpperCase();
		if (temp.length() == 1)
			return ("0" + temp);
		return temp;
	}


	
	@SuppressLint("DefaultLocale")
	public static byte[] getByteArray(byte pbytes[], int offs) 
	{
		// The copy holds everything from offs to the end, so offs must not exceed pbytes.length.
		byte abyte0[] = new byte[pbytes.length - offs];
		
		memcpy(abyte0, 0, pbytes, offs, abyte0.length );
		
		return abyte0;
	}

	public static byte[] getByteArray(byte pbytes[], int offs, int len) 
	{
		byte abyte0[] = new byte[len];

		memcpy(abyte0, 0, pbytes, offs, abyte0.length );
		
		return abyte0;
	}
	
	
	
	public static String getFilePath() 
	{
		return m_app_data_path;
	}

	/**
	 * Builds root/path/filename and creates the one-level directory root/path if it is missing; a
	 * failed mkdir is only logged and the path is still returned. For example, path "rec" and
	 * filename "a.wav" give "<root>/rec/a.wav".
	 */
	public static String getSDPath(String path, String filename) 
	{
		String sdstate = Environment.getExternalStorageState();
		String sdpath;
		
		if (sdstate.equals(Environment.MEDIA_MOUNTED) == true) 
		{
			File sdCardDir = Environment.getExternalStorageDirectory();
			sdpath = sdCardDir.toString();
		} 
		else 
		{
			sdpath = m_app_data_path;
		}

		if (path.length() > 0) 
			sdpath = sdpath + File.separator + path;

		File file = new File( sdpath);

		if (!file.exists())
			if (!file.mkdir())
				Log.v("MfAudioMisc", "file.mkdir error " + sdpath);
		
		return sdpath + File.separator + filename;
	}

	public static String get_date_time(String format) 
	{
		SimpleDateFormat dateformat = new SimpleDateFormat(format);			// 设置日期格式
		Calendar calendar = Calendar.getInstance();

		return dateformat.format(new Date(calendar.getTimeInMillis()));
	}

	
	public static void init(Context ctx)
	{
		appctx = ctx.getApplicationContext();
		m_app_data_path =  ctx.getFilesDir().getAbsolutePath() + "/";		
	}

	/**
	 * Returns true if the folder already exists or mkdir creates it; parent folders are not
	 * created.
	 */
	public static boolean isFolderExists(String strFolder) 
	{
		File file = new File( strFolder);

		if (!file.exists()) 
		{
			if (file.mkdir()) 
			{
				return true;
			} 
			else
				return false;
		}
		return true;
	}
	
	public static byte[] loadWaveFile( String filename)
	{
		FileInputStream ipt = null;
		byte[] buf = null;
		
		try 
		{
			ipt = new FileInputStream( filename );
			
			// The whole file is sized from available() and read in one call; buf stays null when
			// the file cannot be opened.
			buf = new byte[ipt.available()];
			
			ipt.read(buf);
			
			ipt.close();
			
		}catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();			
		}
		
		return buf;
	}

	
	public static int memcpy(byte[] buf1,int offs1, byte[] buf2, int offs2, int len) 
	{	
		int lenret = 0;
		
		try
		{
			lenret = len;
			
			// Clamps len to the room left in both arrays, so with buf1 length 10, offs1 8 and len
			// 5 it copies 2 bytes and returns 2.
			if( ( lenret > (buf1.length - offs1) ) )
				lenret = buf1.length - offs1;
			
			if( ( lenret > (buf2.length - offs2) ) )
				lenret = buf2.length - offs2;
			
			for( int i = 0; i < lenret; i++ )
				buf1[i + offs1] = buf2[i + offs2 ];
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return lenret;
	}

	public static int memcpy(byte[] buf1,  byte[] buf2, int len)
	{
		return memcpy(buf1, 0, buf2, 0, len);
	}
	
	
	public static void saveWaveFile(String recording_file, byte[] bcharbuf, int nSampleRate) 
	{		
		long wav_size = 0;
		long total_data_len = 26 + wav_size + 10;
		
		// An empty buffer writes no file at all.
		if( bcharbuf.length == 0 )
			return;
		
		// ".xnv" is appended, and the bytes are written unchanged, replacing any existing file.
		recording_file += ".xnv";
		
		long sample_rate = 1000;
		long byteRate = 2000;
		
		try 
		{
			FileOutputStream output = new FileOutputStream(recording_file, false );
			
			total_data_len += bcharbuf.length;
			
			if( bcharbuf.length == 0 )
			{
			}
			
        Log.w("MfAudioMisc", "saveWaveFile:" + recording_file + " " + bcharbuf.length);
						
			output.write(bcharbuf);
			
			output.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
	}
	
	public static void traceHex(String tag, String msg, byte[] arr, int len) 
	{
		Log.d(tag, msg );
		
		String str = "";
		
		for( int i = 0, p = 0; i < len; i++ )
		{	
			// Bytes are widened to 0..255 and padded to two hex digits; a line is logged after
			// every 16th byte, and the remainder is logged after the loop.
			int v = arr[p++];
			
			if( v < 0 )
				v += 256;
			
			String tempStr = Integer.toHexString(v).toUpperCase();
			
			if( v < 16 )
			{
				tempStr = "0" + tempStr;
			}
			
			str += tempStr + " ";
			
			if(i % 16 == 15 )
			{
				Log.d(tag, str );
				
				str = "";
			}
		}		
		
		if( str != null )
			Log.d(tag, str );
	}
	
	public static void traceHex(String tag, String msg, short[] buf, int len) 
	{
		byte[] tmpbuf = new byte[len];
		
		// Only the low byte of each short is kept, so 0x1234 is dumped as 34.
		for( int i = 0; i < len; i++ )
			tmpbuf[i] = (byte)buf[i];		
		
		traceHex( tag, msg, tmpbuf, len);
	}
	
}
