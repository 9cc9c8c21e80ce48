/*
 * Loads entries from the bundled /resources.bin file, where an entry's id is its byte offset: one
 * type byte, a two-byte big-endian length, then the payload. The constructor buffers the whole
 * file, and getResource parses from that buffer. After releaseData, or if the load failed,
 * getResource instead reopens the file and skips to the offset on each call. Type 0 becomes a
 * String whose %...% placeholders are filled from application properties or game info, type 1 an
 * Image, type 2 a ByteArrayInputStream, and type 3 an Object array of further entries fetched by
 * offset.
 */
package com.cyreria.utils;

import com.cyreria.core.GameMidlet;
import com.cyreria.modules.LocaleTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceReader implements Loadable, LocaleTable
{

        /**
         * Whole file contents; null when loading failed or after releaseData, and then getResource
         * switches to stream reading.
         */
        byte [] fileData = null;

	public ResourceReader()
	{
                InputStream dis = getClass().getResourceAsStream(  "/resources.bin"  );
                
		try
		{
                        // The stream is read to its end, whatever available() or one read returns.
                        ByteArrayOutputStream out = new ByteArrayOutputStream(dis.available());
                        byte [] buf = new byte[4096];
                        for ( int n ; ( n = dis.read(buf) ) != -1 ; )
                            out.write(buf, 0, n);
                        fileData = out.toByteArray();
                        
                        
		}
		catch ( IOException ioex )
		{
		}
                finally
                {
                        try { if ( dis != null ) dis.close(); } catch ( IOException x ) {};
                        
                }

                        
	}
        
        public final void releaseData ()
        {
            // Later reads reopen the resource stream and skip to the offset every time; streams
            // already returned for type 2 entries still read the old array.
            fileData=null;
        }
        
        /**
         * Returns the text between the first two percent signs, or null when there are fewer than
         * two; for "Score %game:pts%!" it yields "game:pts".
         */
        private String extractPlaceholder (String res)
        {
            String placeholder = null;
            int leftIdx = res.indexOf ( "%" , 0 );
            int rightIdx = res.indexOf ( "%" , leftIdx + 1 );		
            if ( leftIdx >= 0 && rightIdx > leftIdx )
            {
                placeholder = res.substring ( leftIdx + 1 , rightIdx );
            }
            return placeholder;
        }
        
        /**
         * Splits at the first colon: "descr" looks the key up as an application property, "game"
         * looks it up through game info, any other prefix returns the text after the colon
         * unchanged, and a placeholder with no colon gives null.
         */
        private String resolvePrefixedValue (String placeholder)
        {
            String value = null;
            int delimiterPos = placeholder.indexOf ( ":" , 0 );
            if ( delimiterPos >= 0 )
            {
                String prefix = placeholder.substring ( 0 , delimiterPos );			
                value = placeholder.substring ( delimiterPos + 1 , placeholder.length () );
                if ( prefix.equals ( "descr" ) )
                {
                    value = GameMidlet.instance.getAppProperty ( value );
                }
                else if ( prefix.equals ( "game" ) )
                {
                    value = GameMidlet.instance.getGameInfo ( value );
                }
            }
            return value;
        }
        
        private String formatValue (String value , String format)
        {
            if ( format.equals ( "Time" ) )
            {
                // Non-numeric input counts as 0 seconds; "125" becomes 2 minutes and 5 seconds.
                int time = 0;
                try
                {
                    time = Integer.parseInt ( value );
                }
                catch ( NumberFormatException nfex ) {};
                // minutes and seconds, with unit labels from resources 0 and 10
                value = ( time / 60 ) + " " + getResource ( 0 ) + " " + ( time % 60 ) + " " + getResource ( 10 );
            }
            return value;
        }
        
        /**
         * Replaces the first %...% span, both percent signs included; a null value is concatenated
         * as the text "null".
         */
        private String replacePlaceholder (String res , String value)
        {
            int leftIdx = res.indexOf ( "%" , 0 );
            int rightIdx = res.indexOf ( "%" , leftIdx + 1 );		
            if ( leftIdx >= 0 && rightIdx > leftIdx )
            {
                String left = res.substring ( 0 , leftIdx	);
                String right = res.substring ( rightIdx + 1 );
                res = left + value + right;
            }
            return res;
        }
        
        /**
         * Placeholders are resolved one at a time, left to right, because each replacement removes
         * the span that extractPlaceholder found first.
         */
        private String resolvePlaceholders (String res)
        {			
            String format = "";	
            String placeholder;
            for ( ; ( placeholder = extractPlaceholder ( res ) ) != null ; res = replacePlaceholder ( res , formatValue ( resolvePrefixedValue ( placeholder ) , format ) ) )
            {			
                // An optional format name may precede a bracketed key: "Time[game:best]" sets
                // format "Time" and key "game:best".
                int leftIdx  = placeholder.indexOf ( "[" , 0 );
                int rightIdx = placeholder.indexOf ( "]" , leftIdx );
                if ( leftIdx >= 0 && rightIdx >= leftIdx )
                {
                    format = placeholder.substring ( 0, leftIdx );
                    placeholder = placeholder.substring ( leftIdx + 1 , rightIdx );
                }
            }
            return res;
        }
	
	/**
	 * Stream fallback, where offset counts bytes from the start of the file; the stream is closed
	 * before returning.
	 */
	private Object readEntry (InputStream dis , int offset)
	{
		Object res = null;		
                DataInputStream inStream = new DataInputStream(dis);
                
		try
		{
			// skip may skip fewer bytes than asked, so the loop repeats until the offset is
			// reached or nothing more is skipped.
			for ( long n ; offset > 0 && ( n = inStream.skip ( offset ) ) > 0 ; offset -= n );
			
			// read entry type
			byte type = (byte) inStream.read ();

                        
			// read entry data length
			int length = inStream.readUnsignedShort ();
                        
			// allocate storage for data
			byte [] data = null;
			
			// read entry data depending on type: 0 text, 1 image, 2 byte stream, 3 array of references
			switch ( type )
			{
				case 0:
				case 1:
				case 2:
					data = new byte [length];
					inStream.readFully ( data , 0 , length );
					break;
				case 3:
					// read number of references [1 byte]
					byte refLength = (byte) inStream.read ();
					
					res = new Object [refLength];
					// Each reference is a 4-byte offset fetched through getResource, which opens a
					// separate stream while the buffer is absent.
					for ( int i = 0 ; i < refLength ; i++ )
					{						
						// read reference
						int id = inStream.readInt ();
						
						// insert referenced data object
						((Object [])res) [i] = getResource ( id );
					}
					
					break;
			}

			// create appropriate object from read data
			switch ( type )
			{
				case 0:
					res = resolvePlaceholders ( new String ( data , 0 , data.length , "UTF-8" ) );                                            
					break;
				case 1:
					res = Image.createImage ( data , 0 , data.length );
					break;
				case 2:
					// Falls through to the empty case 3; an unknown type leaves res null.
					res = new ByteArrayInputStream ( data );
				case 3:
					break;
			}

		}
		catch ( IOException ioex )
		{
			// Reading past the end throws EOFException, so a truncated entry yields null.
			return null;
		}
                finally
                {
                        // Closing the DataInputStream also closes the stream passed in.
                        try { if ( inStream != null ) inStream.close(); } catch ( IOException x ) {};
                }
		
		return res;
	}	
        
        /**
         * Buffer-based parsing: types 0 to 2 use the length field, while type 3 reads its count
         * from the byte after that field.
         */
        private Object readEntryAt (int offset)
	{
		try
		{                
			byte type   = fileData [ offset + 0 ];
			// Masking with 0xFF makes each byte unsigned, so length ranges from 0 to 65535.
			int  length   = ( ( 0xFF &  fileData [ offset + 1 ] ) << 8 ) | ( 0xFF & fileData [ offset + 2] );                        
			offset += 3;

			if ( type == 0 )
			{
				byte [] data = new byte [length];
				System.arraycopy( fileData , offset , data , 0 , length );                            
                            return resolvePlaceholders(new String ( data , 0 , data.length , "UTF-8" ));
			}                        
                        else if ( type == 1 )
			{
				return Image.createImage (fileData , offset , length );
			}
			else if ( type == 2 )
			{
				 // The stream reads the shared buffer in place, without copying the bytes.
				 return  new ByteArrayInputStream (fileData , offset , length );
			}
                        else if ( type == 3 )
			{                            
                            Object [] res = new Object [fileData [offset]];
                            offset+=1;
                            // each reference is a 4-byte big-endian offset
                            for ( int i = 0 ; i < res.length ; i++ , offset += 4 )
                            {                                
                                int id = ( ( 0xFF &  fileData [ offset+0 ] ) << 24 ) |
                                         ( ( 0xFF &  fileData [ offset+1 ] ) << 16 ) |
                                         ( ( 0xFF &  fileData [ offset+2 ] ) << 8  ) |
                                         ( ( 0xFF &  fileData [ offset+3 ] ) );

                                // References are followed recursively, so an array may hold
                                // strings, images, streams or nested arrays.
                                res [i] = readEntryAt (id);
                            }
                            return res;
			}

		}
		catch ( IOException ioex )
		{
			// Of the calls here, only the UTF-8 String constructor declares IOException.
			return null;
		}
                

		// Any other type byte gives null.
		return null;
	}
        

        public final Object getResource (int id)
	{  
             // The id is the entry's byte offset in the file, not an index.
             if(fileData!=null)
                return readEntryAt(id);
             else
                return readEntry(getClass().getResourceAsStream(  "/resources.bin"  ), id);
	}
}
