package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads text from resource files and stores it in memory as strings. Allows
 * domains within resources and retrieves text from current domain.
 */
public class TextResources {
    private String domain      = null;
    private final StringBuffer buffer    = new StringBuffer();
    private       Vector       domains = null;
    private final    Hashtable    entries = new Hashtable();
    
    

    /**
     * Reads resource.
     * 
     * @param name -
     *            resource name
     * 
     * @return resource content or null if failed to read.
     */
    public byte [] readResource( String name ) {
	// Returns null when the resource is not found; a read error part way through also returns null
	// because resource is only set after the whole stream is copied.
	byte [] resource       = null;
	InputStream         inputStream    = null;
	ByteArrayOutputStream outputStream   = null;

	try {
	    if( ( inputStream = getClass().getResourceAsStream( ResourceManager.checkResource(name) ) ) == null )
		return null;

	    int b;

	    outputStream = new ByteArrayOutputStream(); 	    

		while((b = inputStream.read()) >= 0)
		    outputStream.write(b);

	    resource = outputStream.toByteArray();
	}

	catch( Exception e ) { }

	try {
	    if( outputStream != null )
		outputStream.close();
	}

	catch( Exception e ) { }

	try {
	    if( inputStream != null )
		inputStream.close();
	}

	catch( Exception e ) { }

		// Asks for garbage collection to reclaim the copy buffers.
		System.gc();

	return resource;
    }


    /**
     * Constructor.
     * 
     * @param resourceName -
     *            name of resource containing text.
     */
    TextResources( String resourceName ) {
	if( resourceName == null )
	    return;

	domains = new Vector( 5, 3 );

	byte [] resource = readResource( resourceName );

	if( resource != null )
	    parse( resource );

	// The first domain in the file becomes current by default.
	if( domains.size() != 0 )
	    setDomain( (String)domains.elementAt( 0 ) );

	    System.gc();
    }


    /**
     * Parses resource and stores entries.
     * 
     * @param resource -
     *            resource data.
     */
    public void parse( byte [] resource ) {
	if( resource == null )
	    return;

	// Overwrites the first two bytes with a big-endian length of length - 2 so readUTF reads the
	// rest of the array as one string; the third byte is forced to a space. The file must keep
	// three placeholder bytes at the start, and the data must stay under 65536 bytes.
	resource[ 0 ] = (byte)( ( resource.length - 2 ) >> 8 );
	resource[ 1 ] = (byte)( resource.length - 2 );
	resource[ 2 ] = (byte) 0x20;

	ByteArrayInputStream   byteInputStream = new ByteArrayInputStream( resource );
	DataInputStream dataInputStream = new DataInputStream( byteInputStream );
	String      text            = null;

	try {
	    if( ( text = dataInputStream.readUTF() ) != null )
		parseEntries( text );
	}

	catch( Exception e ) { }

	try {
	    dataInputStream.close();
	}

	catch( Exception e ) { }

	try {
	    byteInputStream.close();
	}

	catch( Exception e ) { }
    }


    /**
     * Parses text.
     * 
     * @param text -
     *            text from resource.
     */
    private void parseEntries( String text ) {
	// Each line is key=value; "domain=name" starts a new domain, and later keys are stored as
	// "name.key". Parsing stops at the first line with an empty key or value.
	int          textPos  = 0;
	StringBuffer keyBuf   = new StringBuffer();
	StringBuffer valueBuf = new StringBuffer();

	String currentDomain = null;
	String key           = null;
	String value         = null;

	while( textPos < text.length() ) {
	    keyBuf.setLength( 0 );

	    while( textPos < text.length() && text.charAt( textPos ) != '=' )
		keyBuf.append( text.charAt( textPos++ ) );

	    ++textPos;

	    valueBuf.setLength( 0 );

	    while( textPos < text.length() && text.charAt( textPos ) != '\n' && text.charAt( textPos ) != '\r' )
		valueBuf.append( text.charAt( textPos++ ) );

	    while( textPos < text.length() && ( text.charAt( textPos ) == '\n' || text.charAt( textPos ) == '\r' ) )
		++textPos;

	    key   = keyBuf.toString();
	    value = valueBuf.toString();

	    key   = key.trim();
	    value = value.trim();

	    if( key.length() == 0 || value.length() == 0 )
		return;

	    if( key.equals( "domain" ) ) {
		currentDomain = value;
		domains.addElement( value );
	    }

	    else {
		if( currentDomain != null )
		    key = new StringBuffer().append( currentDomain ).append( "." ).append( key ).toString();

		entries.put( key, value );
	    }
	}
    }


    /**
     * Sets domain for text retrieval.
     * 
     * @param domain -
     *            domain name.
     */
    public void setDomain( String domain ) {
	if( domain == null ) {
	    this.domain = null;

	    return;
	}

	// An unknown domain falls back to the first domain; if no domains exist, the current one is
	// left unchanged.
	int i = 0;

	while( i < domains.size() && !domain.equals( (String)domains.elementAt( i ) ) )
	    ++i;

	if( i != domains.size() )
	    this.domain = domain;

	else if( domains.size() != 0 )
	    setDomain( (String)domains.elementAt( 0 ) );
    }


    /**
     * Retrieves current domain.
     * 
     * @return current domain or null if no domain is present.
     */
    public String getDomain() {
	return domain;
    }


    /**
     * Retrieves string that described by current domain and has specified name.
     * 
     * @param name -
     *            name of string.
     */
    public String getText( String name ) {
	String realName = name;
	String text     = null;

	if( domain != null ) {
	    buffer.setLength( 0 );
	    buffer.append( domain ).append( '.' ).append( name );

	    realName = new String( buffer );
	}

	// Looks up the domain-qualified key first, then the bare key; "No Text!" is returned when
	// neither is found.
	if( ( text = (String)entries.get( realName ) ) == null ) {
	    if( realName != name && ( text = (String)entries.get( name ) ) != null )
		return text;

	    return "No Text!";
	}

	return text;
    }
}
