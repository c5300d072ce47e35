/*
 * Keeps history records in memory and mirrors them in one RecordStore shared by all instances.
 * Each record is held twice: in index, grouped by service id text and then by session, and in
 * ordered, sorted newest date first and cut back to maxEntries. loadAll fills both from the store
 * without writing back, addRecord inserts and saves, remove and the cap delete from the store too,
 * and listEntries filters through HistoryRecord.matches and lists the hits newest timestamp first.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordCache
{
	/**
	 * Service id as decimal text, mapped to a table of that service's records keyed by session
	 * text, so there is one record per service and session.
	 */
	private Hashtable index;
	/**
	 * All cached records, newest date first; its length is held at maxEntries by storeRecord.
	 */
	private Vector ordered;

	/**
	 * Opens or creates the store only when no instance has done so yet; a failure resets the
	 * dialogs and is rethrown, leaving the store null.
	 */
	RecordCache( String prefix, String baseName ) throws RecordStoreException
	{
		this.index   = new Hashtable();
		this.ordered = new Vector();
		
		if( store == null )
			{ try
			   { store = RecordStore.openRecordStore( KeyFile.buildName( prefix, baseName ), true ); }
			  catch( Exception e )
			   { new StringBuffer( "S1601:" ).append( e.getMessage() );
			     Dialogs.reset();  throw e; }
			}
	}

	final void loadAll()
	 { int    fetched;
	   int    number;
	   byte[] data;
	   
	   try
	    { fetched = store.getNumRecords(); }
	   catch( Exception e )
	    { return; }

	   try
	    { // record ids are walked downwards until every stored record has been seen
	      // Ids may have gaps from deletions, so the loop starts at the highest id handed out and
	      // counts found records, not ids. With ids 1, 2 and 4 present and next id 5, it reads 4,
	      // skips 3 as invalid, then reads 2 and 1.
	      number = store.getNextRecordID() - 1;
	      if( number < fetched )
	       number = fetched;
	      
	      while( fetched > 0 )
	       { try
	          { data = store.getRecord( number );
	            fetched--;
	            if( data != null )
	             { try
	                { if( data.length >= 2 )
	                   this.storeRecord( new HistoryRecord( data, number ), false ); }
	               catch( Exception e )
	                { store.deleteRecord( number );
	                  new StringBuffer( "S1602:" ).append( e.getMessage() );
	                  Dialogs.reset();
	                }
	             }
	          }
	         catch( InvalidRecordIDException e )
	          {}
	         number--;
	       }
	    }
	   catch( Exception e )
	    { new StringBuffer( "S1603:" ).append( e.getMessage() );
	      Dialogs.reset(); }
	 }
	
	final synchronized void addRecord( HistoryRecord record )
	 { this.storeRecord( record, true ); }
	
	private synchronized void storeRecord( HistoryRecord record, boolean save )
	 { Hashtable h;
	   String    key;
	   
	   if( (h = (Hashtable)index.get( key = Integer.toString( record.serviceId ) )) == null )
	    index.put( key, h = new Hashtable() );
	   
	   HistoryRecord old;
	   
	   // A record with the same service and session replaces the older one in both structures,
	   // keeping the old position in ordered.
	   key = record.getSession();
	   old = (HistoryRecord)h.get( key );
	   h.put( key, record );
	   
	   if( old != null )
	    { Enumeration e;
	      int         i;
	      
	      i = 0;
	      for( e = ordered.elements();  e.hasMoreElements();  i++ )
	       if( old.equals( e.nextElement() ) )
	        { ordered.setElementAt( record, i );
	          break;
	        }
	    } 
	   else if( ordered.size() > 0 )
	    { long      ltime;
	      Enumeration e;
	      int         i;
	      
	      // Inserts before the first record whose date is not later, so ties go in front: dates
	      // 30, 20, 10 plus a new 20 give 30, new 20, 20, 10.
	      ltime = record.getDate().getTime();
	      
	      e = ordered.elements();
	      i = 0;
	      while( e.hasMoreElements() )
	       { if( ltime >= ((HistoryRecord)e.nextElement()).getDate().getTime() )
	          { ordered.insertElementAt( record, i );
	            i = -1;
	            break;
	          }
	         i++;
	       }
	      if( i != -1 )
	       ordered.addElement( record );
	      // Only a new insertion can pass the cap; the oldest-dated record is then removed from
	      // index, ordered and the store.
	      if( ordered.size() > maxEntries )
	       this.remove( (HistoryRecord)ordered.lastElement() );
	    }
	   else
	    ordered.addElement( record );
	   
	   if( save )
	    save( record );
	 }

	/**
	 * serviceId is matched against the index keys, which are record numbers as decimal text.
	 */
	final synchronized HistoryRecord find( String serviceId, String sessionId )
	 { Hashtable sessions;
	   
	   if( (sessions = (Hashtable)index.get( serviceId )) != null )
	    return (HistoryRecord)sessions.get( sessionId );
	   return null;
	 }

	private synchronized Hashtable getIndex()
	 { return this.index; }
	
	/**
	 * Same descending order as ordered but by timestamp, keeping labels at the same positions as
	 * records; returns the insertion index.
	 */
	private synchronized int insertSorted( Vector     records, 
	                                       HistoryRecord record, 
	                                       Vector     labels, 
	                                       String     label
	                                     )
	 { int index;
	   
	   long timestamp;
	   
	   {int i = 0;
	    
	    timestamp = record.timestamp;
	    for( Enumeration e = records.elements();  e.hasMoreElements(); i++ )
	     if( timestamp >= ((HistoryRecord)e.nextElement()).timestamp )
	      break;
	    index = i;
	   }

	   records.insertElementAt( record, index );
	   labels.insertElementAt(  label, index );
	   
	   return index;
	 }

	/**
	 * Deletes the stored copy only when the record has a store id above zero, ignoring delete
	 * failures, then drops it from both structures; an emptied session table stays in index.
	 */
	private synchronized void removeEntry( String key, String sessionId )
	 { Hashtable sessions;
	   HistoryRecord  recordOld;
	   
	   if( (sessions = (Hashtable)index.get( key )) == null )
	    return;
	   if( (recordOld = (HistoryRecord)sessions.get( sessionId )) == null )
	    return;
	   if( store != null )
	    { if( recordOld.recordId > 0 )
	       try
	        { store.deleteRecord( recordOld.recordId ); }
	       catch( Exception e ){}
	    }
	   sessions.remove( sessionId );
	   ordered.removeElement( recordOld );
	 }
	
	final synchronized void remove( HistoryRecord record )
	 { this.removeEntry( Integer.toString( record.serviceId ), record.getSession() ); }
	
	public final synchronized Vector listEntries( List list, int service, String dateSel )
	 { Vector      records;
	   Vector      labels;
	   Hashtable   accounts;
	   Enumeration e1, e2, e3;
	   Hashtable   sessions;
	   HistoryRecord record;
	   String        label;

	   records  = new Vector();
	   labels   = new Vector();
	   accounts = this.getIndex();
	   
	   String otherDate;
	   
	   otherDate = null;
	   // Today gives a single day with no end, so matches needs an exact day. Yesterday gives
	   // equal bounds, which is an inclusive range, and so does the single day, set to the current
	   // day. Any other value passes through unchanged.
	   if( dateSel.equals( Strings.periodToday ) )
	    dateSel = TextUtil.currentDate();
	   else if( dateSel.equals( Strings.periodYesterday )  )
	    dateSel = otherDate = TextUtil.yesterdayDate();
	   else if(dateSel.equals( Strings.periodSingleDay ) )
	    { Calendar calendar;
	      
	      // Both bounds come from the same calendar, so they are equal.
	      dateSel   = TextUtil.formatCompactDate( calendar = Calendar.getInstance() );
	      otherDate = TextUtil.formatCompactDate( calendar );
	    }
	   
	   e1 = accounts.keys();
	   while( e1.hasMoreElements() )
	    { e2 = (sessions = (Hashtable)accounts.get( (String)e1.nextElement() )).keys();
	      while( e2.hasMoreElements() )
	       if( (label = (record = (HistoryRecord)sessions.get( (String)e2.nextElement() )).matches( service, dateSel, otherDate )) != null )
	        this.insertSorted( records, record, labels, label );
	    }
	   
	   // labels and records were filled in step, so the nth label belongs to the nth record.
	   e2 = labels.elements();
	   e3 = records.elements();
	   while( e3.hasMoreElements() )
	    { record = (HistoryRecord)e3.nextElement();
	      label = (String)e2.nextElement();
	      // With a null list only the sorted records are returned.
	      if( list != null )
	       list.append( label, record.getImage() );
	    }

	   return records;
	 }

	final synchronized void saveAll()
	 { try
	    { Enumeration e;
	      
	      e = ordered.elements();
	      while( e.hasMoreElements() )
	       this.save( (HistoryRecord)e.nextElement() );
	    }
	   catch( Exception e )
	    { new StringBuffer( "S1606: " ).append( e.getMessage() );
	      Dialogs.reset(); }
	 }
	
	/**
	 * Overwrites the stored copy when recordId is set; an invalid id falls through to adding a new
	 * record. recordId takes getNextRecordID just before addRecord, so it names the id the store
	 * assigns. Every exception is swallowed.
	 */
	final synchronized void save( HistoryRecord record )
	 { byte[] barray;
	   
	   if( record == null )
	    return;
	   try
	    { barray = record.toRecord().getBytes();
	      if( store != null )
	       { if( record.recordId > 0 )
	          try
	           { store.setRecord( record.recordId, barray, 0, barray.length ); 
	             return;
	           }
	          catch( InvalidRecordIDException e )
	           {}
	         
	         record.recordId = store.getNextRecordID();
	         store.addRecord( barray, 0, barray.length );
	       }
	    }
	   catch( Exception e )
	    {}
	 }
	
	
	/**
	 * Static, so every RecordCache shares one store; null until the first constructor opens it.
	 */
	static RecordStore store;
	/**
	 * Cap on the length of ordered, set to 100 below.
	 */
	private static int maxEntries;
	
	static
	 { maxEntries  = 100;
	   store       = null;
	 }
}
