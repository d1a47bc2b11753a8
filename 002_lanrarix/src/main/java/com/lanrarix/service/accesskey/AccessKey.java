/*
 * Creates and reads opaque access keys that carry a numeric id. generateNewAcccessKey joins a
 * random UUID, a colon, two random digits, the id and one more random digit, Base64-encodes the
 * result and strips the '=' padding. getIdFromAccessKey reverses these steps.
 */
package com.lanrarix.service.accesskey;

import java.security.InvalidKeyException;
import java.util.UUID;

import net.iharder.Base64;

public class AccessKey
{
    public static String generateNewAcccessKey( long id )
    {
        StringBuilder aid = new StringBuilder();
        aid.append( UUID.randomUUID().toString() );
        aid.append( ':' );
        aid.append( rndDigit( 2 ) );
        aid.append( id );
        aid.append( rndDigit( 1 ) );
        // For example, id 42 with digits 07 and 3 encodes the text <uuid>:07423.
        aid = new StringBuilder( Base64.encodeBytes( aid.toString().getBytes() ) );
        char ch = aid.charAt( aid.length() - 1 );
        while( ch == '=' )
        {
            aid.deleteCharAt( aid.length() - 1 );
            ch = aid.charAt( aid.length() - 1 );
        }
        return aid.toString();
    }

    public static long getIdFromAccessKey( String accessKey ) throws InvalidKeyException
    {
        if( accessKey == null )
        {
            throw new InvalidKeyException( "AccessKey is not in a known format:" + accessKey ); //$NON-NLS-1$
        }

        String decoded;
        try
        {
            StringBuilder sb = new StringBuilder( accessKey );
            int len = sb.length();
            // Restores the stripped padding so that the length is a multiple of four again before
            // decoding.
            while( len % 4 != 0 )
            {
                sb.append( '=' );
                len++;
            }
            decoded = new String( Base64.decode( sb.toString().getBytes() ) );
            int idx = decoded.indexOf( ':' );
            // The first colon is taken as the separator, since the UUID text contains none. The
            // substring skips it and the two leading digits and drops the trailing digit, so
            // :07423 yields 42. Any failure here becomes InvalidKeyException.
            final String userid = decoded.substring( idx + 3, decoded.length() - 1 );
            return Long.valueOf( userid ).longValue();
        }
        catch( Exception e )
        {
            throw new InvalidKeyException( "AccessKey is not in a known format:" + accessKey ); //$NON-NLS-1$
        }
    }

    private static String rndDigit( int count )
    {
        if( count == 0 )
        {
            return ""; //$NON-NLS-1$
        }
        if( count == 1 )
        {
            // Math.random() is below 1, so the cast gives a digit from 0 to 9.
            return Short.valueOf( (short) (Math.random() * 10) ).toString();
        }
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < count; i++ )
        {
            sb.append( Short.valueOf( (short) (Math.random() * 10) ).toString() );
        }
        return sb.toString();
    }

}
