/*
 * Holds a single shared instance with the settings store, key card, dictionary and history, plus
 * static link parameters read from DataRepository. The constructor calls load, which rebuilds all
 * of this state; the other methods read and write settings through getSettingsStore, which creates
 * an empty store when needed. nextSessionId persists an increasing counter under "sn" and forms
 * 20-character session ids, which buildRequestBody puts into a four-line request header. Caught
 * failures call Dialogs.reset() and give back null or false in place of exceptions.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import src.lastMIDlet;

/**
 * Хранит настройки приложения, ключевую карточку, словарь и историю;
 * формирует идентификаторы сессий и тела запросов.
 */
public final class SessionManager {

	/**
	 * singleton instance
	 */
	public static SessionManager instance = new SessionManager();

	/**
	 * Счетчик сессий
	 */
	private int sequence = 0;

	/**
	 * Файл для хранения настроек приложения
	 */
	KeyFile storage = null;

	/**
	 * Filled by load from loadLinks entries 0 to 3; terminalId is set only when there are six
	 * entries.
	 */
	static String baseUrl;
	private static String primaryKey;
	static String userId;
	static String terminalId;
	static String region;

	/**
	 * At the end of load, activeKey, currentKey and lastKey all equal primaryKey.
	 */
	private static String activeKey;
	static String currentKey;
	static String lastKey;

	private KeyFile secureStorage = null;
	public RecordStoreIndex dictionary = null;
	public RecordCache history = null;
	QueryString settings = null;

	public KeyRing keyCard = null;
	static Hashtable errorMessages = buildErrorTable();

	/**
	 * Sets instance to this object before load runs, so it is already assigned while the static
	 * initializer is still constructing.
	 */
	private SessionManager() {
		instance = this;
		
		load();
					
	}
	
	final void load()
	{
		// Everything is cleared first, so calling load again starts from scratch.
		storage = null;
		secureStorage = null;
		dictionary = null;
		history = null;
		settings = null;
		keyCard = null;
		
		 // storage was just nulled, so after an IOException it is null again.
		 KeyFile previousStorage=storage;
		 try
		 {	
			storage = new KeyFile(lastMIDlet.keyStart, lastMIDlet.keyCfg);

			new StringBuffer("S3104:").append(storage.name);
			
			Dialogs.reset();
			
			byte data[];
			// Stored data longer than one byte is parsed; otherwise an empty store is created and
			// written at once.
			if((data = storage.read()) != null && data.length > 1)
			{
				if(settings == null)
					settings = new QueryString(data, 3);
				
				getSetting("KeyCard");
			} else
			{
				settings = new QueryString(3);
				saveSettings();
			}
		} catch(IOException e)
		{
			
			new StringBuffer( "S3105:").append(e.getMessage());
			
			Dialogs.reset();
			
			storage= previousStorage;
		}
		
		String params[];
		// Entries: 0 base URL, 1 primary key, 2 user id, 3 region, 5 terminal id.
		if((params = DataRepository.getInstance().loadLinks()) != null)
		{
			baseUrl = params[0];
			primaryKey = params[1];
			userId = params[2];
			region = params[3];
			if(params.length == 6)
				terminalId = params[5];
		}
		
		
		currentKey= activeKey = primaryKey;
		lastKey = activeKey;
	}

	public static String getBlank() {
		return "";
	}

	/** Пустая процедура */
	public static void noop() {
		
	}

	/**
	 * Загружает ключевую карточку по введенному коду.
	 * 
	 * @return false, если карточку загрузить не удалось
	 */
	final boolean loadKeyCard(String code) {
		// The hashed code builds the card, and two KeyFiles are opened with its secret and public
		// prefixes.
		try {
			keyCard = new KeyRing(KeyRing.hashName(code));

			keyCard.keyWriter = new KeyFile(lastMIDlet.keySi, keyCard.secretPrefix);

			keyCard.keyWriter.read();
			
			keyCard.altKey = new KeyFile(lastMIDlet.keySi, keyCard.publicPrefix);
			
			keyCard.altKey.read();
			
						// The public stream comes from altKey unless its data is null or a single
						// -1 byte; the resource named by the prefix is used in that case.
						keyCard.loadKeys(keyCard.keyWriter != null ? keyCard.keyWriter.openStream() : keyCard.getClass().getResourceAsStream(KeyRing.SEPARATOR
								+ keyCard.secretPrefix), keyCard.altKey != null && 
												((keyCard.altKey.data == null) || (keyCard.altKey.data.length == 1 && keyCard.altKey.data[0] == -1)) 
												        == false ? keyCard.altKey.openStream() : keyCard.getClass().getResourceAsStream(KeyRing.SEPARATOR
														+ keyCard.publicPrefix));
			
			return true;
		} catch(NullPointerException e)
		{
			
			new StringBuffer("S3102:").append(e.getMessage());
			
			Dialogs.reset();
		} catch(IOException e)
		{
		
			new StringBuffer("S3103:").append(e.getMessage());
			
			Dialogs.reset();
		}
		
		// Any caught failure leaves no card and returns false.
		keyCard = null;
		
		return false;
	}

	static boolean hasKeyCard() {
		// True only when lastMIDlet.keySi passes both the secret and the public name checks.
		return KeyRing.isSecretName(lastMIDlet.keySi) && KeyRing.isPublicName(lastMIDlet.keySi);
	}

	public final void saveSettings() {
		
		
		// Writes only when both storage and settings exist; Dialogs.reset() runs in every case.
		if (storage!=null && settings!=null)
		    try {
                storage.write(settings.encode().getBytes());
            } catch (IOException e) {
                new StringBuffer("S3108:").append(e.getMessage());
    			
    			Dialogs.reset();
            } catch (Exception e2) {
            	new StringBuffer("S3109:").append(e2.getMessage());
    			
    			Dialogs.reset();
			}
		
		Dialogs.reset();
	}

	/**
	 * Метод возвращает значение настройки.
	 */
	public final String getSetting(String key) {
		
		
		// getSettingsStore never returns null, so a missing key returns null and does not throw.
		return getSettingsStore().get(key);
	}
	
	public final String getSettingOrDefault(String key, String defval) {
		
		
		String val = getSettingsStore().get(key);
		return val != null ? val : defval;
	}
	public final String getSettingOrEmpty(String key) {
		
		String val = getSettingsStore().get(key);
		return val != null ? val : "";
	}	
	
	public final void setSetting(String key, String value) {
		getSettingsStore().set(key, value);
	}

	/**
	 * Example: a 14-character timestamp and counter 123 give delta 3, so three zeros are inserted
	 * for 20 characters; a negative delta keeps the last 20 characters.
	 */
	public final synchronized String nextSessionId() {
		long number = incrementCounter();
		String session = Integer.toString((int) number % 999999, 10);
		String timestamp = TextUtil.currentTimestamp();

		int delta = 20 - timestamp.length() - session.length();

		if(delta == 0) {
			return timestamp + session;

		} else if(delta > 0) {
			// substring(20 - delta) of twenty zeros yields exactly delta zeros.
			return timestamp + "00000000000000000000".substring(20 - delta)+ session;

		} else {			
			timestamp += session;

			// обрезать лишние символы
			return timestamp.substring(timestamp.length() - 20);
		}
	}

	/**
	 * A sequence of 0 means not yet read; "sn" is read with default 10.
	 */
	private synchronized long loadCounter() {
		if(sequence == 0)
			sequence = getSettingsStore().getInt("sn", 10);

		return sequence;
	}
	/**
	 * Each call increments, wraps to 1 on overflow to negative, stores "sn" and saves the settings
	 * at once.
	 */
	private synchronized long incrementCounter() {
		
		loadCounter();
		sequence++;
		if(sequence < 0)
			sequence = 1;
		
		getSettingsStore().map.put("sn", Long.toString(sequence, 10));

		saveSettings();

		return sequence;
	}

	public static synchronized Hashtable buildErrorTable() {
		Hashtable errorMap = new Hashtable();
		errorMap.put("1", Strings.errorText1);
		errorMap.put("2", Strings.errorText2);
		errorMap.put("3", Strings.errorText3);
		errorMap.put("4", Strings.errorText4);
		errorMap.put("5", Strings.errorText5);
		errorMap.put("6", Strings.errorText6);
		errorMap.put("7", Strings.errorText7);
		errorMap.put("8", Strings.errorText8);
		errorMap.put("9", Strings.errorText9);
		errorMap.put("10", Strings.errorText10);
		errorMap.put("11", Strings.errorText11);
		errorMap.put("12", Strings.errorText12);
		errorMap.put("13", Strings.errorText13);
	    errorMap.put("15", Strings.errorText15);
		errorMap.put("21", Strings.errorText21);
		errorMap.put("22", Strings.errorText22);
		errorMap.put("23", Strings.errorText23);
		errorMap.put("24", Strings.errorText24);
		errorMap.put("25", Strings.errorText25);
	    errorMap.put("26", Strings.errorText26);
		errorMap.put("30", Strings.errorText30);
	    errorMap.put("32", Strings.errorText32);
	    errorMap.put("45", Strings.errorText45);
	    errorMap.put("50", Strings.errorText50);
	    errorMap.put("53", Strings.errorText53);
	    errorMap.put("54", Strings.errorText54);
	    return errorMap;
	}

	/**
	 * Unknown codes give the generic text followed by the code, e.g. "99" gives generic text plus
	 * " (99)".
	 */
	public static String describeError(String code) {
		String result = (String) errorMessages.get(code);
		if(result != null)
			return result;
		else {
			return Strings.genericErrorText+" (" + code + ")";
		}
	}

	public static String describeErrorCode(int code) {
		return describeError(Integer.toString(code, 10));
	}

	/**
	 * Загружает словарь и историю, сообщая о ходе загрузки. Возвращает
	 * историю или null, если словарь загрузить не удалось.
	 */
	public final synchronized RecordCache loadDictionaries(ResultCallback listener) {
		// A dictionary failure returns null before history is touched. A history failure is only
		// logged and loading continues. Progress goes 15, 30, 50, 60, 80, 85, 100 when listener is
		// non-null, and parts already loaded skip only their own steps.
		if (dictionary == null)
        {
		
		try {
			
			// A dictionary failure returns null before history is touched.
			dictionary = new RecordStoreIndex(lastMIDlet.keyStart, lastMIDlet.keyDc);

			if (listener != null)
				listener.onProgress(15);

			dictionary.loadStore();

			if (listener != null)
				listener.onProgress(30);
			
			
		} catch(Exception e) { 
			new StringBuffer("S3116:[").append(lastMIDlet.keyStart).append(lastMIDlet.keyEmpty).append( lastMIDlet.keyDc).append("] load dictionary exception:").append(e.getMessage());
			
			Dialogs.reset();
			
			
			return null;
		
		} 
        
        }		
		
		
				if (listener != null) listener.onProgress(50);
				
				
				// Both parts are loaded only when null.
				if (history==null)
				{
		
		try {
			
		
		history = new RecordCache(lastMIDlet.keyStart, lastMIDlet.keyHs);

			
		if (listener != null) listener.onProgress(60);	
		
			history.loadAll();	
			

		} catch(Exception e) { 
			new StringBuffer("S3117:[").append(lastMIDlet.keyStart).append(lastMIDlet.keyEmpty).append(lastMIDlet.keyHs).append("] load history exception:").append(e.getMessage());
			
			Dialogs.reset();
		}
		
				}
		
		
		if (listener != null) listener.onProgress(80);	
		
		try {
	
		// The dictionary loaded above is replaced by one built with no arguments.
		dictionary = new RecordStoreIndex();

		
		} catch(Exception e) { 
			new StringBuffer("S3118:[").append(lastMIDlet.keyStart).append(lastMIDlet.keyEmpty).append( lastMIDlet.keyHs).append("] can not create dictionnary:").append(e.getMessage());
			
			Dialogs.reset();
		}
		
		
		if (listener != null) listener.onProgress(85);
		
		
		if (history!=null) {
			
			history.saveAll();
		
		}	
		
		if (listener != null) listener.onProgress(100);
		
		
		return history;
	}

	/**
	 * Falls back to loadDictionaries without progress, which can return null.
	 */
	public final RecordCache getHistory() {
		
		
		if(history != null)
			return history;
		else
			return loadDictionaries(null);
	}

	public final int getKeyCounter() {
		
		
		// Reads "gkc", with default 1.
		return getSettingsStore().getInt("gkc", 1);
	}

	final QueryString getSettingsStore() {
		if (settings == null)
        	settings = new QueryString(3);
				
		return settings;
	}	

	/**
	 * Метод возвращает набор параметров для запроса и заносит их в таблицу
	 * параметров.
	 */
	public final String buildRequestBody(Hashtable params) {
		
		// An existing SESSION value is reused; otherwise a new id is made.
		String session = (String)params.get("SESSION");
			
		if (session==null)
			session = nextSessionId();
		
		// Body example: "SD=a\r\nAP=b\r\nOP=c\r\nSESSION=id\r\n", using empty strings for missing
		// settings.
		StringBuffer buffer = new StringBuffer();				
		
		String name = "SD";			
		String value = getSettingOrEmpty(name);	
						
		buffer.append(name);
		buffer.append("=");
		buffer.append(value);
		buffer.append("\r\n");	
		
		name = "AP";			
		value = getSettingOrEmpty(name);	
						
		buffer.append(name);
		buffer.append("=");
		buffer.append(value);
		buffer.append("\r\n");	
		
		name = "OP";			
		value = getSettingOrEmpty(name);	
						
		buffer.append(name);
		buffer.append("=");
		buffer.append(value);
		buffer.append("\r\n");			
		
		name = "SESSION";			
		value = session;	
						
		buffer.append(name);
		buffer.append("=");
		buffer.append(value);
		buffer.append("\r\n");		
		
		String request = buffer.toString();
		
		// The same session and settings are written back into params for the caller.
		params.put("SESSION", session);
		
		name = "SD";			
		value = getSettingOrEmpty(name);			
		params.put(name, value);
		
		name = "AP";			
		value = getSettingOrEmpty(name);			
		params.put(name, value);
		
		name = "OP";			
		value = getSettingOrEmpty(name);			
		params.put(name, value);		
		
		return request;	
	}

	/**
	 * Метод сохраняет полученное сообщение.
	 */
	public final void writeSecureData(String msg) {
		
		try {
            // secureStorage is created only in readSecureData, so that call must come first.
            secureStorage.write(Codec.decode(msg));
        } catch (IOException e) {
            new StringBuffer("S3112:").append(e.getMessage());
            
			
			Dialogs.reset();
        }
	}

	public final String readSecureData()
	{
		
		String result = null;
		
		try
		{
			if(secureStorage == null)
				secureStorage = new KeyFile(lastMIDlet.keyStart, lastMIDlet.keyEm);
			
			// The stored bytes are turned into text with Codec.encode; caught failures return
			// null.
			result = Codec.encode(secureStorage.read());
			
		} catch(Exception e)
		{
			new StringBuffer("S3113:(").append(lastMIDlet.keyStart).append(lastMIDlet.keyEmpty).append( lastMIDlet.keyEm).append("):").append(e.getMessage());
			
			Dialogs.reset();
		}
		
		
		return result;
	}
	
public static String convertCode( String orgcode )

{
	return KeyRing.encodeName(orgcode);
}	
}
