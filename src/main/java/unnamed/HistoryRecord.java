/*
 * Holds one history entry as a table of named text fields plus numeric metadata, and moves it
 * between memory, storage and screen text. The first constructor takes live values; the second
 * parses a stored record through load, which reverses toRecord: metadata sits under the keys *1 to
 * *8 and every other key and value passes through SessionManager.instance.dictionary. The SESSION
 * field drives both the parsed date and the date labels built by matches. setStatus changes the
 * type, stamps the current time and saves the record through the session history, while the three
 * text builders format the fields for display or a receipt.
 */
package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import src.lastMIDlet;

public final class HistoryRecord 
{

	/**
	 * Supplies fallback service ids for stored records whose id is neither digits nor a known
	 * code. It is shared by every record loaded during one run.
	 */
	private static int nextId = 0;
	/**
	 * Stored under *7 and restored from it, defaulting to -1 when missing; nothing else in this
	 * class reads it.
	 */
	private int    code;
	private int    flags;
	private String operator;

	/**
	 * Milliseconds of the last status change or, for a new record, of the session time; stored
	 * under *4, used by RecordCache.insertSorted for ordering and by the text builders for the
	 * time stamp line.
	 */
	long    timestamp;
	/**
	 * Grouping key in RecordCache, where it is used as decimal text; stored under *1.
	 */
	public int    serviceId;
	       /**
	        * Status code that picks the icon in getImage and the text in getTypeName; 0 until set,
	        * -1 when missing from a stored record.
	        */
	       int    type;
	/**
	 * RecordStore id once saved; 0 means not yet stored, which makes RecordCache.save add a record
	 * rather than overwrite one.
	 */
	public int    recordId;
	/**
	 * Cached result of parsing SESSION; set by the live constructor and by load, and lazily by
	 * getDate.
	 */
	private Date   date;
	String reference;
	/**
	 * Named text fields such as SESSION, NUMBER and AMOUNT; stays null when a stored record was
	 * too short to parse.
	 */
	Hashtable fields;
	/**
	 * Index into Strings.typeNames for the type line of each text builder; -1 until set.
	 */
	int    categoryIndex = -1;

	/**
	 * Takes the fields table as given, so it must already hold SESSION; date and timestamp are
	 * both derived from that session text, so the record's time is its session time until
	 * setStatus restamps it.
	 */
	public HistoryRecord( int serviceId, Hashtable fields, int categoryIndex, String operator, int flags, int code, String reference )
	 { this.date     = null;
	   this.timestamp = 0L;
	   this.type     = 0;
	   this.recordId = 0;
	   
	   this.serviceId = serviceId;
	   this.operator = operator;
	   this.flags = flags;
	   this.code = code;
	   this.fields = fields;
	   this.categoryIndex = categoryIndex;
	   this.reference  = reference;
	   
	   this.date   = TextUtil.parseTimestamp( this.getSession() );
	   this.timestamp = this.date.getTime();
	 }

	/**
	 * Rebuilds a record from RecordStore bytes; null input or input of two bytes or fewer leaves
	 * fields null and every value at its default. An IOException from parsing only resets the
	 * dialogs, keeping whatever load had already set.
	 */
	public HistoryRecord( byte[] rsData, int recordId )
	 { this.fields   = null;
	   this.date     = null;
	   this.timestamp = 0L;
	   this.type     = 0;
	   this.recordId = recordId;

	   try
	    { if( rsData != null )
	       if( rsData.length > 2 )
	        { String s = new String( rsData );
	          s = "HISTORY RECORD[" + this.recordId + "]: " + s;
	          Dialogs.reset();
	          // Parsing starts at offset 0 of the raw record.
	          this.load( new QueryString( rsData, 0 ) );
	        }
	    }
	   catch( IOException e )
	    { new StringBuffer( "S1802:" ).append( e.getMessage() );
	      Dialogs.reset(); }
	 }

	/**
	 * Picks the list icon by type: 1002 gives image 38, 100 gives image 29, and every other value,
	 * listed or not, gives image 10.
	 */
	public final Image getImage()
	 { Image image;
	   
	   switch( this.type )
	    { case 0:
	      case 1:
	      case 24:
	      case 26:
	      case 30:
	      case 32:
	      case 36:
	      case 101:
	      case 202:
	      case 1000:
	        image = loadImage( 10 ); break;
	      case 1002:
	        image = loadImage( 38 ); break;
	      case 1001:
	      case 1003:
	        image = loadImage( 10 ); break;
	      case 100:
	        image = loadImage( 29 ); break;
	      default:
	        image = loadImage( 10 ); break;
	    }
	   return image;
	 }

	/**
	 * The resource path is the number plus .png at the jar root, so 38 loads /38.png.
	 */
	private static Image loadImage( int n )
	 { return lastMIDlet.loadImage( "/" + n + ".png" ); }

	/**
	 * Synchronized on this record so type and timestamp change together before the save; date is
	 * left as the session time.
	 */
	public final synchronized void setStatus( int status )
	 { this.type      = status;
	   this.timestamp = System.currentTimeMillis();
	   SessionManager.instance.getHistory().save( this );
	 }
	
	public final String getSession()
	 { return this.get( "SESSION" ); }
	
	public final Date getDate()
	 { if( date != null )
	    return date;
	   // Parses once and caches; a later change to SESSION is not seen until load runs again.
	   return date = TextUtil.parseTimestamp( this.getSession() );
	 }
	
	public final String getNumber()
	 { return this.get( "NUMBER" ); }
	
	private String getAccount()
	 { return this.get( "ACCOUNT" ); }
	
	/**
	 * A missing or empty AMOUNT_ALL shows as 00.00 so the text builders never print null.
	 */
	public final String getAmountAll()
	 { String s;
	   
	   if( (s = this.get( "AMOUNT_ALL" )) == null || s.equals( "" ) )
	    return "00.00";
	   else
	    return s;
	 }
	
	/**
	 * Same fallback as getAmountAll, for the AMOUNT field.
	 */
	public final String getAmount()
	 { String s;
	   
	   if( (s = this.get( "AMOUNT" )) == null || s.equals( "" ) )
	    return "00.00";
	   else
	    return s;
	 }
	
	private String getComment()
	 { String string;
	   
	   // Returns empty text when absent so callers can test the length without a null check.
	   if( (string = this.get( "COMMENT" )) != null )
	    return string;
	   return "";
	 }

	/**
	 * Writes the SD, AP, OP and SESSION lines first, then every other field except ERROR, RESULT
	 * and CITY, each as key=value ending in CRLF, and passes the result through Codec.decode. A
	 * missing header value is written as the text "null". The remaining fields come in Hashtable
	 * enumeration order, which is not fixed.
	 */
	public final byte[] toBytes()
	 { StringBuffer buffer;
	   String       key;
	   
	   // The four header lines always come first, so the output starts the same way whatever the
	   // table order.
	   buffer = new StringBuffer( new StringBuffer().append( "SD=" ).append( this.get( "SD" ) ).append( "\r\nAP=" ).append( this.get( "AP" ) ).append( "\r\nOP=" ).append( this.get( "OP" ) ).append( "\r\nSESSION=" ).append( this.getSession() ).append( "\r\n" ).toString() );
	   for( Enumeration e = fields.keys();  e.hasMoreElements(); )
	    if( !(key = (String)e.nextElement()).equals( "SESSION" ) && !key.equals( "SD" ) && !key.equals( "AP" ) 
	            && !key.equals( "OP" ) && !key.equals( "SD" ) && !key.equals( "ERROR" ) && !key.equals( "RESULT" ) && !key.equals( "CITY" ) )
	     buffer.append( key ).append( "=" ).append( this.get( key ) ).append( "\r\n" );
	   return Codec.decode( buffer.toString() );
	 }

	/**
	 * Builds the stored form: numbers are written in base 10 under *1 to *4, *6 and *7, text under
	 * *5 and *8, and each field key and value is first passed through the dictionary's
	 * storeString, whose results become the stored key and value.
	 */
	public final String toRecord() throws IOException
	 { String s;
	   
	   s = null;
	   

	   QueryString result;
	   
	   result = new QueryString(0);
	   
	   // Any NumberFormatException raised while setting the metadata is rethrown as IOException,
	   // the one checked type callers handle.
	   try
	    { result.set(           "*1", Integer.toString( this.serviceId,     10 ) );
	      result.set(           "*2", Integer.toString( this.type,          10 ) );
	      result.set(           "*3", Integer.toString( this.categoryIndex, 10 ) );
	      result.set(           "*4", Long.toString(    this.timestamp,     10 ) );
	      result.set(           "*5", this.operator );
	      result.set(           "*8", this.reference );
	      result.set(           "*6", Long.toString( this.flags, 10 ) );
	      result.set(           "*7", Long.toString( this.code,  10 ) );
	    }
	   catch( NumberFormatException e )
	    { throw new IOException( e.getMessage() ); }
	   
	   for( Enumeration e = this.fields.keys();  e.hasMoreElements(); )
	    { s = (String)e.nextElement();
	      result.set( SessionManager.instance.dictionary.storeString( s ), SessionManager.instance.dictionary.storeString( (String)this.fields.get( s ) ) );
	    }
	   return result.encode();
	 }

	/**
	 * Fills this record from a parsed store record; fields is created if absent, and ints missing
	 * from the record default to -1 through status.
	 */
	private void load( QueryString dbRecord )
	 { if( this.fields == null )
	    this.fields = new Hashtable();

	   int status = -1;
	   String entry;
	   
	   // Only the first character of *1 is tested, so *1 must be present and non-empty: text
	   // starting with a digit is parsed, so 42 gives 42, and other text goes to Strings.codeOf,
	   // with the shared counter used when that yields -1.
	   if( Character.isDigit( (entry = dbRecord.get( "*1" )).charAt( 0 ) ) )
	    this.serviceId = Integer.parseInt( entry, 10 );
	   else
	    { this.serviceId = Strings.codeOf( entry );
	      if( this.serviceId == -1 )
	       this.serviceId = nextId++;
	    }

	   this.type          = dbRecord.getInt( "*2", status );
	   this.categoryIndex = dbRecord.getInt( "*3", status );
	   // A missing *4 takes the load time rather than -1.
	   this.timestamp     = dbRecord.getLong( "*4", System.currentTimeMillis() );
	   this.operator      = dbRecord.get( "*5" );
	   this.flags         = dbRecord.getInt( "*6", status );
	   this.code          = dbRecord.getInt( "*7", status );
	   this.reference     = dbRecord.get( "*8" );
	   
	   String key;
	   String key2;
	   String value;
	   
	   // Keys starting with * are metadata already read above; every other key is mapped back
	   // through the dictionary, falling back to the raw key, and its value is kept only when the
	   // dictionary resolves it, while a null value is stored as empty text.
	   for( Enumeration e = dbRecord.map.keys();
	        e.hasMoreElements();
	      )
	    { if( (key = (String)e.nextElement()) != null && key.length() > 0 )
	       if( key.charAt( 0 ) != '*' )
	        { try
	           { if( (key2 = SessionManager.instance.dictionary.getString( key )) == null )
	              key2 = key;
	             if( (value = dbRecord.get( key )) != null )
	              { if( (value = SessionManager.instance.dictionary.getString( value )) != null )
	                 this.fields.put( key2, value );
	              }
	             else
	              this.fields.put( key2, "" );
	           }
	          catch( Exception e2 )
	           { new StringBuffer( "S1803:" ).append( e2.getMessage() );
	             // A failure on one field is reported and the loop goes on to the next key.
	             Dialogs.reset();
	             e2.printStackTrace(); }
	        }
	    }
	   // Date is recomputed from the loaded SESSION, so it follows the fields rather than *4.
	   date = TextUtil.parseTimestamp( this.getSession() );
	 }

   /**
    * Needs at least 20 characters of SESSION. Characters 0-3, 4-5 and 6-7 are joined with dots,
    * then 8-9 and 10-11 with a colon, then 14-19; characters 12-13 are dropped. For
    * ABCDEFGHIJKLMNOPQRST the result is ABCD.EF.GH IJ:KL OPQRST. Shorter or missing sessions give
    * the text null.
    */
   private String formatDate()
    { String session;
      String date;
      
      if( (session = this.getSession()) != null && session.length() > 19 )
       { date = session.substring( 0, 4 ) +
                "." +
                session.substring( 4 , 6 ) +
                "." +
                session.substring( 6 , 8 ) +
                ' ' +
                session.substring( 8 , 10 ) +
                ':' +
                session.substring( 10, 12 ) +
                ' ' +
                session.substring( 14, 20 );
       }
      else
       date = "null";
      return date;
    }
   
   /**
    * Returns the display label for a matching record, or null. A service of -1 matches every
    * number, and Strings.dateKey matches every day. With dateTo null, the first eight session
    * characters must equal date and the label holds only the time part. Otherwise the range is
    * inclusive and compared as text, which needs zero-padded dates of equal length.
    */
   public final synchronized String matches( int service, String date, String dateTo )
    { String thisDate;
      
      if( service != -1 )
       if( service != serviceId )
        return null;
      
      if( Strings.dateKey.equals( date ) )
       return this.formatDate();
      
      // The first eight SESSION characters are what date and dateTo are compared with; this needs
      // a session of at least eight characters.
      thisDate = this.getSession().substring( 0, 8 );
      if( dateTo == null )
       { if( date.equals( thisDate ) )
          { String session = this.getSession();
            // Same time layout as formatDate without the day, so ABCDEFGHIJKLMNOPQRST gives IJ:KL
            // OPQRST; this needs a session of at least 20 characters.
            return session.substring( 8, 10 ) + ':' + session.substring( 10, 12 ) + ' ' + session.substring( 14, 20 );
          }
         else
          return null;
       }
      else if( thisDate.compareTo( date ) >= 0 && thisDate.compareTo( dateTo ) <= 0 )
       return this.formatDate();
      else
       return null;
    }

   /**
    * Multi-line summary with newline line ends; the error text, number, account and comment lines
    * appear only when present and non-empty. Any exception while building, such as a categoryIndex
    * outside Strings.typeNames, makes the method return that exception's message instead.
    */
   public final String toString()
    { try
       { StringBuffer buffer;
         String       number;
         String       accName;
         
         buffer = new StringBuffer();
         
         number  = this.getNumber();
         accName = this.getAccount();
         
         buffer.append( appendLine( new StringBuffer().append(                     Strings.labelError ).append( ':' ).toString(), "ERR_MSG"   , '\n' ) );
         buffer.append( "--------------\n" );
         buffer.append( new StringBuffer().append( Strings.labelCode ).append( "[" ).append( this.serviceId ).append( "]: " ).append( this.operator ).append( '\n' ).toString() );
         buffer.append( appendLine( new StringBuffer().append(                     Strings.labelTransType ).append( ':' ).toString(), "TRANS_TYPE" , '\n' ) );
         buffer.append( "--------------\n" );
         buffer.append( new StringBuffer().append( Strings.labelType              ).append( ' ' ).append( Strings.typeNames[ this.categoryIndex ] ).append( '\n' ).toString() );
         buffer.append( "--------------\n" );
         // The date line shows the parsed session time, while the next line shows timestamp, which
         // setStatus moves to the last status change.
         buffer.append( new StringBuffer().append( Strings.labelDate              ).append( ':' ).append( ' ' ).append( TextUtil.formatDateTime( this.date ) ).append( '\n' ).toString() );
         buffer.append( new StringBuffer().append( Strings.labelTimestamp         ).append( ':' ).append( ' ' ).append( TextUtil.formatMillis( timestamp ) ).append( '\n' ).toString() );
         buffer.append( "--------------\n" );
         if( number != null  &&  !number.equals( "" ) )
          buffer.append( new StringBuffer().append( Strings.labelNumber           ).append( ':' ).append( ' ' ).append( number  ).append( '\n' ).toString() );
         if( accName != null  &&  !accName.equals( "" ) )
          buffer.append( new StringBuffer().append( Strings.labelAccount          ).append( ':' ).append( ' ' ).append( accName ).append( '\n' ).toString() );
         buffer.append( new StringBuffer().append( Strings.labelAmountAll         ).append( ':' ).append( ' ' ).append( getAmountAll()  ).append( '\n' ).toString() );
         buffer.append( new StringBuffer().append( Strings.labelAmount            ).append( ':' ).append( ' ' ).append( getAmount()     ).append( '\n' ).toString() );
         String comment;
         
         if( (comment = this.getComment()).length() > 0 )
          buffer.append( new StringBuffer().append( Strings.labelComment  ).append( ':' ).append( ' ' ).append( comment ).append( '\n' ).toString() );
         buffer.append( "--------------\n" );
         buffer.append( new StringBuffer().append( Strings.labelStatus   ).append( ':' ).append( ' ' ).append( this.getTypeName() ).append( '\n' ).toString() );
         buffer.append( "--------------\n" );
         return buffer.toString();
       }
      catch( Exception e )
       { return e.getMessage(); }
    }

   /**
    * Like toString but ends lines with Strings.lineEnd and starts with the session; the number and
    * account each appear twice, once near the top under the short labels and again under the full
    * labels.
    */
   public final String toDetailedString()
    { String number;
      String account;
      String errmsg;

      try
       { errmsg  = new StringBuffer().append(                     Strings.labelError       ).append( ':' ).toString();
         number  = this.getNumber();
         account = this.getAccount();

         StringBuffer buffer;
         
         buffer = new StringBuffer();
         buffer.append( appendLine( errmsg, "ERR_MSG", '\n' ) );
         buffer.append(                       new StringBuffer().append( "--------------"                                                      ).append( Strings.lineEnd ).toString() );
         buffer.append(                       new StringBuffer().append( Strings.labelSession                        ).append( ' ' ).append( this.getSession() ).append( Strings.lineEnd ).toString() );
         if( number != null  &&  !number.equals( "" ) )
          { if( TextUtil.isNumeric( number ) )
            buffer.append(                    new StringBuffer().append( Strings.labelNumberShort     ).append( ':' ).append( ' ' ).toString() );
            buffer.append(                    new StringBuffer().append( number  ).append( Strings.lineEnd ).toString() );
          }
         if( account != null  &&  !account.equals( "" ) )
           buffer.append(                    new StringBuffer().append( Strings.labelAccountName       ).append( ':' ).append( ' ' ).append( account ).append( Strings.lineEnd ).toString() );

         buffer.append(                       new StringBuffer().append( Strings.labelCode ).append( "["            ).append( this.serviceId ).append( "]: " ).append( this.operator ).append( Strings.lineEnd ).toString() );
         buffer.append(                       new StringBuffer().append( Strings.labelType                           ).append( ' ' ).append( Strings.typeNames[ this.categoryIndex ] ).append( Strings.lineEnd ).toString() );
         if( number != null  &&  !number.equals( "" ) )
          buffer.append(                    new StringBuffer().append( Strings.labelNumber             ).append( ':' ).append( ' ' ).append( number  ).append( Strings.lineEnd ).toString() );
         if( account != null  &&  !account.equals( "" ) )
          buffer.append(                    new StringBuffer().append( Strings.labelAccount                ).append( ':' ).append( ' ' ).append( account ).append( Strings.lineEnd ).toString() );
         buffer.append(                       new StringBuffer().append( Strings.labelAmountAll              ).append( ':' ).append( ' ' ).append( this.getAmountAll() ).append( Strings.lineEnd ).toString() );
         buffer.append(                       new StringBuffer().append( Strings.labelAmount                 ).append( ':' ).append( ' ' ).append( this.getAmount()    ).append( Strings.lineEnd ).toString() );
         String comment;
         
         if( (comment = this.getComment()).length() > 0 )
          buffer.append(                    new StringBuffer().append( Strings.labelComment    ).append( ':' ).append( ' ' ).append( comment ).append( Strings.lineEnd ).toString() );
         buffer.append(                       new StringBuffer().append( "--------------" ).append( Strings.lineEnd ).toString() );
         buffer.append(                       new StringBuffer().append( Strings.labelStatus                 ).append( ':' ).append( ' ' ).append( this.getTypeName() ).append( Strings.lineEnd ).toString() );
         buffer.append(                       new StringBuffer().append( "--------------" ).append( Strings.lineEnd ).toString() );
         return buffer.toString();
       }
      catch( Exception e )
       { return e.getMessage(); }
    }

	/**
	 * Known status codes map to fixed texts; any other code is described by
	 * SessionManager.describeErrorCode, and a null or unknown description falls back to the raw
	 * code, so a code 7 with no mapping gives labelOperation followed by (7).
	 */
	public final String getTypeName() {
		// Check specific status codes first
		switch (type) {
		case 24:   return Strings.txtStatus24;
		case 26:   return Strings.txtStatus26;
		case 30:   return Strings.txtStatus30;
		case 36:   return Strings.txtStatus36;
		case 100:  return Strings.txtStatus100;
		case 101:  return Strings.txtStatus101;
		case 202:  return Strings.txtStatus202;
		case 1000: return Strings.txtStatus1000;
		case 1001: return Strings.txtStatus1001;
		case 1002: return Strings.txtStatus1002;
		case 1003: return Strings.txtStatus1003;
		case 3000: return Strings.txtStatus3000;
		case 0:    return Strings.txtStatus0;
		// Type 1 uses the plain operation label, the same text that prefixes the codes not listed
		// here.
		case 1:    return Strings.labelOperation;
		}
		
		// Default case
		String errorDescription;
		if((errorDescription = SessionManager.describeErrorCode(type)) == null || errorDescription.equals(Strings.unknownStatus)) {
			// No mapping found, display the raw error code
			return Strings.labelOperation + " (" + type + ")";

		}
		else
		{
			return Strings.labelOperation + " - " + errorDescription;
		}
	}

   /**
    * Receipt text is mostly one run joined by spaces: each part is followed by a space, with CRLF
    * after the number and account name lines and a newline after ADDINFO. Absent keyed fields
    * vanish through appendLine and appendWrapped, the formatted timestamp comes last, and an
    * exception returns its message.
    */
   public final String toReceiptText()
    { String number;
      String accName;
      String comment;

      try
       { StringBuffer buffer;
         
         buffer = new StringBuffer();

         number  = this.getNumber();
         accName = this.getAccount();
         
         buffer.append( appendLine( new StringBuffer().append(                    Strings.labelError    ).append( ':' ).toString(), "ERR_MSG"   , ' ' ) );
         buffer.append(                       new StringBuffer().append( Strings.labelSession ).append( ' ' ).append( this.getSession()  ).append( ':' ).toString() );
         // An empty label and terminator 0 write the PRODUCT value with nothing around it, right
         // after the session line's colon.
         buffer.append( appendLine( "", "PRODUCT", (char)0 ) );
         // Amount part: total with currency, then operator and amount in parentheses.
         buffer.append( new StringBuffer().append( ' ' ).append( this.getAmountAll() ).append( ' ' ).append( Strings.currencyName() ).append( " (" ).append( this.operator ).append( ' ' ).append( this.getAmount() ).append( ") " ).toString() );
         buffer.append( appendLine( new StringBuffer().append(                    Strings.labelTerminal ).append( ':' ).toString(), "TERMINALID" , ' ' ) );
         buffer.append( appendLine( new StringBuffer().append(                    Strings.labelTrace    ).append( ':' ).toString(), "TRACE_NUM"  , ' ' ) );
         buffer.append( appendLine( new StringBuffer().append(                    Strings.labelTransId ).append( ':' ).toString(), "TRANSID"    , ' ' ) );
         buffer.append( appendLine( new StringBuffer().append(                    Strings.labelDocNum         ).append( ':' ).toString(), "DOC_NUM"    , ' ' ) );
         if( number != null && !number.equals( "" ) )
         {
        	 if(TextUtil.isNumeric(number))
        	 {
        		 buffer.append( new StringBuffer().append( Strings.labelNumberShort ).append( ':' ).append( ' ' ).toString() );
        	 }
        	 buffer.append( new StringBuffer().append( number ).append( "\r\n" ).toString() );
         }
         if( accName != null && !accName.equals( "" ) )
          buffer.append(                       new StringBuffer().append( Strings.labelAccountName       ).append( ':' ).append( ' ' ).append( accName ).append( "\r\n" ).toString() );

         buffer.append( appendLine( new StringBuffer().append(                    Strings.labelReceiptDate    ).append( ':' ).toString(), "DATE", ' ' ) );
         buffer.append( appendLine( new StringBuffer().append(                    Strings.labelTime         ).append( ':' ).toString(), "TIME"    , ' ' ) );
         buffer.append( appendWrapped( new StringBuffer().append(                 Strings.labelInfo        ).append( ':' ).toString(), "ADDINFO"   , '\n' ) );
         buffer.append( appendWrapped( new StringBuffer().append(                 Strings.labelInfo        ).append( ':' ).toString(), "PROVIDER_MSG"   , ' ' ) );
         buffer.append( appendLine(    new StringBuffer().append(                 Strings.labelTransType ).append( ':' ).toString(), "TRANS_TYPE"   , ' ' ) );
         buffer.append( new StringBuffer().append( Strings.labelType              ).append( ' ' ).append( Strings.typeNames[ this.categoryIndex ] ).append( ' ' ).toString() );
         if( (comment = this.getComment()).length() > 0 )
          buffer.append( new StringBuffer().append( Strings.labelComment ).append( ':' ).append( comment ).append( ' ' ).toString() );
         buffer.append( new StringBuffer().append( this.getTypeName()                                                            ).append( ' ' ).toString() );
         buffer.append( TextUtil.formatMillis( timestamp ) );
         return buffer.toString();
       }
      catch( Exception e )
       { return e.getMessage(); }
    }
   
   /**
    * Formats one keyed field: an absent key gives empty text, a non-empty label is followed by one
    * space, and a non-zero terminator is appended. For label X:, value 5 and terminator space the
    * result is X: 5 followed by a space.
    */
   private String appendLine( String label, String key, char terminator )
    { String string;
      
      if( (string = this.get( key )) == null )
       return "";
      
      if( label == null )
       label = "";
      if( label.length() != 0 )
       label = new StringBuffer().append( label ).append( ' ' ).toString();
      if( terminator != 0 )
       string = new StringBuffer().append( string ).append( terminator ).toString();
      return new StringBuffer().append( label ).append( string ).toString();
    }

   
   /**
    * Like appendLine, but each [n] marker becomes a space and the value is trimmed before the
    * label is joined, so a[n]b with a trailing space becomes a b.
    */
   private String appendWrapped( String label, String key, char terminator )
    { String string;

      if ((string = this.get(key)) == null)
       return "";
      
      int n;
      
      // "[n]" markers become plain spaces
      n = string.indexOf( "[n]" );
      // Searches again from the start after each replacement; a new marker cannot form, since the
      // inserted space cannot be part of one, so the loop ends.
      while( n != -1 )
       { string = new StringBuffer().append( string.substring( 0, n ) ).append( ' ' ).append( string.substring( n + 3 ) ).toString();
         n = string.indexOf( "[n]" );
       }
      string = string.trim();
      if( label == null  ||  label.length() == 0 )
       { if( terminator != 0 )
          string = new StringBuffer().append( string ).append( terminator ).toString();
       }
      else if( terminator != 0 )
       string = new StringBuffer().append( label ).append( ' ' ).append( string ).append( terminator ).toString();
      else
       string = new StringBuffer().append( label ).append( ' ' ).append( string ).toString();
      return string;
    }

   /**
    * Every field getter goes through here, so fields must be non-null.
    */
   private String get( String key )
    { return (String)fields.get( key ); }
}
