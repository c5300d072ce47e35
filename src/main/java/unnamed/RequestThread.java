package unnamed;

import java.io.IOException;

/**
 * Класс для запуска асинхронной работы с обменом http-сообщениями
 */
public final class RequestThread extends Thread {
		
	/**
	 * Параметры запроса, в том числе пара UserID и Password
	 */
	private QueryString params = null;	
	private String bodyPrefix = "";
	private String url = "";
	
	private int requestType;

	private ResultCallback callback;

	/**
	 * Конструктор запроса
	 * 
	 * @param cbk обратные вызовы для передачи результатов
	 * @param links адрес шлюза обработки запросов
	 * @param bodyPrefix строка, которая предшествует параметрам в теле запроса
	 * @param userId значение параметра UserID
	 * @param password значение параметра Password
	 * @param paramName имя дополнительного параметра
	 * @param requestText значение дополнительного параметра
	 */
	public RequestThread(ResultCallback cbk, String links, String bodyPrefix, String userId, String password, String paramName, String requestText) {
		// This constructor always reports request type 1 to the callback.
		requestType = 1;

		setCallback(cbk);
		setUrl(links);
		this.bodyPrefix = bodyPrefix;
		
		params = new QueryString(0);
		params.set("UserID", userId);
		params.set("Password", password);
		
		// paramName is used as the parameter name, so the extra value is sent under whatever name
		// the caller passes.
		params.set(paramName, requestText);
	}		

	/**
	 * Конструктор запроса
	 * 
	 * @param cbk обратные вызовы для передачи результатов
	 * @param links адрес шлюза обработки запросов
	 * @param userId значение параметра UserID
	 * @param password значение параметра Password
	 * @param requestQuery параметры запроса, которые копируются в запрос
	 */
	public RequestThread(ResultCallback cbk, String links, String userId, String password, QueryString requestQuery) {
		// Type 21 is reported to the callback. bodyPrefix stays empty, so the body holds only the
		// encoded parameters.
		requestType = 21;

		setCallback(cbk);
		setUrl(links);
		params =  requestQuery.copy();
		// The credentials are set after copy(), so they override any UserID or Password that came
		// with requestQuery.
		params.set("UserID", userId);
		params.set("Password", password);
	}		

	/**
	 * Конструктор запроса
	 * 
	 * @param cbk обратные вызовы для передачи результатов
	 * @param links адрес шлюза обработки запросов
	 * @param bodyPrefix строка, которая предшествует параметрам в теле запроса
	 * @param requestType тип запроса, передаваемый в обратный вызов
	 * @param requestText значение параметра с пустым именем
	 */
	public RequestThread(int requestType, ResultCallback cbk, String links, String bodyPrefix, String requestText) {
		        
        this.requestType = requestType;
        
		setCallback(cbk);
		setUrl(links);
		this.bodyPrefix = bodyPrefix;
		
		params = new QueryString(0);
		params.set("", requestText);
	}

	/**
	 * Выполняет запрос к шлюзу в асинхронном режиме. При завершении обработки
	 * запроса выполняется обратный вызов, указанный в конструкторе.
	 */
	public final void run() {
		String response = "";

		// If fetch() throws, response stays empty and the exception message is passed in place
		// of "OK".
		try {
			response = fetch();
			getCallback().onResult(requestType, this, "OK", response);
			
		} catch (IOException e) {
			e.printStackTrace();
			getCallback().onResult(requestType, this, e.getMessage(), response);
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
		String query = params.encode();
		
		// The body is bodyPrefix followed directly by the encoded parameters, with no separator
		// between them.
		byte[] result = HttpPoster.getInstance().post(url, Codec.decode(bodyPrefix + query), this);
		
		return Codec.encode(result);
	}	
}
