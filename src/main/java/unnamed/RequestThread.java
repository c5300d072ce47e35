package unnamed;

import java.io.IOException;

/**
 * Класс для запуска асинхронной работы с обменом http-сообщениями
 */
public final class RequestThread extends Thread {
		
	/**
	 * Параметры запроса, в том числе пара UserID и Password
	 */
	private QueryString keysBox = null;	
	private String keyBlock = "";
	private String url = "";
	
	private int requestType;

	private ResultCallback callback;

	/**
	 * Конструктор запроса
	 * 
	 * @param cbk обратные вызовы для передачи результатов
	 * @param links адрес шлюза обработки запросов
	 * @param userId строка, которая предшествует параметрам в теле запроса
	 * @param keyId значение параметра UserID
	 * @param userKey значение параметра Password
	 * @param screenId имя дополнительного параметра
	 * @param requestText значение дополнительного параметра
	 */
	public RequestThread(ResultCallback cbk, String links, String userId, String keyId, String userKey, String screenId, String requestText) {
		// This constructor always reports request type 1 to the callback.
		requestType = 1;

		setCallback(cbk);
		setUrl(links);
		keyBlock = userId;
		
		keysBox = new QueryString(0);
		keysBox.set("UserID", keyId);
		keysBox.set("Password", userKey);
		
		// screenId is used as the parameter name, so the extra value is sent under whatever name
		// the caller passes.
		keysBox.set(screenId, requestText);
	}		

	/**
	 * Конструктор запроса
	 * 
	 * @param cbk обратные вызовы для передачи результатов
	 * @param links адрес шлюза обработки запросов
	 * @param userId значение параметра UserID
	 * @param keyId значение параметра Password
	 * @param requestQuery параметры запроса, которые копируются в запрос
	 */
	public RequestThread(ResultCallback cbk, String links, String userId, String keyId, QueryString requestQuery) {
		// Type 21 is reported to the callback. keyBlock stays empty, so the body holds only the
		// encoded parameters.
		requestType = 21;

		setCallback(cbk);
		setUrl(links);
		keysBox =  requestQuery.copy();
		// The credentials are set after copy(), so they override any UserID or Password that came
		// with requestQuery.
		keysBox.set("UserID", userId);
		keysBox.set("Password", keyId);
	}		

	/**
	 * Конструктор запроса
	 * 
	 * @param cbk обратные вызовы для передачи результатов
	 * @param links адрес шлюза обработки запросов
	 * @param userId строка, которая предшествует параметрам в теле запроса
	 * @param requestType тип запроса, передаваемый в обратный вызов
	 * @param requestText значение параметра с пустым именем
	 */
	public RequestThread(int requestType, ResultCallback cbk, String links, String userId, String requestText) {
		        
        this.requestType = requestType;
        
		setCallback(cbk);
		setUrl(links);
		keyBlock = userId;
		
		keysBox = new QueryString(0);
		keysBox.set("", requestText);
	}

	/**
	 * Выполняет запрос к шлюзу в асинхронном режиме. При завершении обработки
	 * запроса выполняется обратный вызов, указанный в конструкторе.
	 */
	public final void run() {
		String blankResult = "";

		// If fetch() throws, blankResult stays empty and the exception message is passed in place
		// of "OK".
		try {
			blankResult = fetch();
			getCallback().onResult(requestType, this, "OK", blankResult);
			
		} catch (IOException e) {
			e.printStackTrace();
			getCallback().onResult(requestType, this, e.getMessage(), blankResult);
		}
	}
	
	private synchronized void setCallback(ResultCallback cbk)
	{
		this.callback = cbk;
	}

	private synchronized ResultCallback getCallback()
	{
		return this.callback;
	}

	/**
	 * Сообщение о ходе выполнения обработки запроса
	 * 
	 * @param percent % выполнения
	 */
	public final synchronized void notifyProgress(int percent) {
		getCallback().onProgress(percent);
	}

	private void setUrl(String links) {
		url = links.trim();
		
		if (url.indexOf("://") == -1) {
			url = "http://" + url;
		}
	}

	private synchronized String fetch() throws IOException {
		HttpPoster poster = HttpPoster.getInstance();
		String query = keysBox.encode();
		
		String setupData = keyBlock + query;

		// The body is keyBlock followed directly by the encoded parameters, with no separator
		// between them.
		byte[] result = poster.post(url, Codec.decode(keyBlock + query), this);
		
		String orinokoResult = Codec.encode(result);
				
		return orinokoResult;
	}	
}
