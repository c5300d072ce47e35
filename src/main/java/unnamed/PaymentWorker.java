/*
 * Runs one signed request to the server for a payment screen and passes the verified reply back to
 * a listener. beginPayment stores the request, sets up the history record in prepareSession and
 * starts this thread. run then signs the data with the key card and starts a RequestThread, whose
 * answer comes back through onResult. sendRequest takes a shorter path: it builds a SESSION or
 * TRANSID query and starts the RequestThread itself. The worker field marks a request in flight;
 * isBusy tests it and onResult clears it, both under this object's lock.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Islem sureci icin request thread
 */
final class PaymentWorker extends Thread implements ResultCallback {

    HistoryRecord session = null;
    /**
     * The limit used by isOverloaded. It is compared with activeCount, to which beginPayment, run
     * and sendRequest each add one when they start a thread.
     */
    private static int maxConcurrent = 20;
    private ResultCallback listener = null;
    byte[] requestData = null;
    byte[] paymentData = null;
    byte[] responseData = null;
    int status = 0;
    int errorCode = 0;
    int recordType = 0;
    private String message = "";
    private String requestUrl = "";
    RequestThread worker = null;
    private String sessionId = null;
    private String account = null;
    String transactionId = null;
    private int operation = -1;
    /**
     * Form field prefix that is passed to each RequestThread together with the encoded signed
     * data.
     */
    String inputPrefix = "inputmessage=";
    int activeCount = 0;

    public PaymentWorker(ResultCallback callback, String sessionId, String account, String transactionId, int recordType) {
        this.recordType = recordType;
        this.listener = callback;
        this.sessionId = sessionId;
        this.account = account;
        this.transactionId = transactionId;
    }

    /**
     * Islem surecini hazirlar
     */
    final void prepareSession(int operation, Object sessionInfo) {
        try {
            // The session record is set up only once per worker. An existing history record is
            // reused when the SESSION value matches for this service id, written as a decimal
            // string. Every call then sets the status to operation + 1000, for example 1003 for
            // sendRequest.
            if (this.session == null) {
                // A missing listener or missing session data stops the setup with an IOException.
                if (this.listener == null) {
                    throw new IOException(Strings.errNoListener);
                }
                if (sessionInfo == null) {
                    throw new IOException(Strings.errNoSessionData);
                }
                if (!(this.listener instanceof PaymentScreen) && !(sessionInfo instanceof Hashtable)) {
                    throw new IOException(Strings.errBadSessionData);
                }
                Hashtable info = (Hashtable) sessionInfo;
                String sessionId = (String) info.get("SESSION");
                // The service, menu, action, provider and name come from the PaymentScreen
                // listener. They are stored in a new record when no matching record is found.
                PaymentScreen screen = (PaymentScreen) this.listener;
                int serviceId = screen.serviceId;
                int menuId = screen.dataIndex;
                int actionId = screen.operIndex;
                String providerCode = screen.providerCode;
                String serviceName = screen.serviceName;
                if (sessionId != null) {
                    this.session = SessionManager.instance.getHistory().find(Integer.toString(serviceId, 10), sessionId);
                }
                if (this.session == null) {
                    this.session = new HistoryRecord(serviceId, info, recordType, serviceName, menuId, actionId, providerCode);
                }
                // The record, whether found or new, is passed to the history through addRecord.
                SessionManager.instance.getHistory().addRecord(this.session);
            }
            if (this.session != null) {
                this.session.setStatus(operation + 1000);
            }
        } catch (Throwable t) {
            // sneakyThrow rethrows the caught throwable itself, checked or not, without declaring
            // it.
            throw sneakyThrow(t);
        }
    }

    public final void beginPayment(int operation, String requestUrl, byte[] data, Object sessionInfo) throws IOException {
        // Refuses a second request while one is in flight. Any error from setup is wrapped again
        // as an IOException whose text starts with Payment.Begin:.
        if (isBusy()) {
            throw new IOException("payment is busy");
        }
        try {
            this.operation = operation;
            this.requestData = data;
            this.requestUrl = requestUrl;
            prepareSession(operation, sessionInfo);
        } catch (Exception e) {
            throw new IOException(new StringBuffer().append("Payment.Begin: ").append(e.toString()).toString());
        }
        // Counted before start(), which runs run() on this thread. Thread.start throws if this
        // worker has already been started once.
        this.activeCount++;
        start();
    }

    public final void run() {
        try {
            // Signs the whole request. On failure the error is recorded as error code 30 with
            // status 1 and reported through onResult with code ERROR, which also clears worker.
            this.paymentData = SessionManager.instance.keyCard.signData(this.requestData, this.requestData.length);
        } catch (IOException e) {
            this.errorCode = 30;
            this.status = 1;
            this.message = e.getMessage();
            this.responseData = Codec.decode(this.message);
            onResult(this.operation, this, "ERROR", this.message);
            return;
        }
        // worker is written under the lock because isBusy reads it from other threads.
        synchronized (this) {
            this.worker = new RequestThread(this.operation, this, this.requestUrl, this.inputPrefix, Codec.encode(this.paymentData));
        }
        this.activeCount++;
        this.worker.start();
    }

    /**
     * Server'a baglanma istegini yapacak function
     */
    public final void sendRequest(String requestUrl, Object sessionInfo) throws IOException {
        try {
            if (isBusy()) {
                throw new IOException("X3001");
            }
            prepareSession(3, sessionInfo);
            // With no transaction id the server is asked by SESSION, otherwise by TRANSID. Either
            // line is followed by CRLF and the AP setting, for example SESSION=<id>, then
            // AP=<value>.
            if (this.transactionId == null || this.transactionId.equals("")) {
                this.requestData = Codec.decode(new StringBuffer().append("SESSION=").append(this.sessionId).append("\r\nAP=").append(SessionManager.instance.getSettingOrEmpty("AP")).toString());
            } else {
                this.requestData = Codec.decode(new StringBuffer().append("TRANSID=").append(this.transactionId).append("\r\nAP=").append(SessionManager.instance.getSettingOrEmpty("AP")).toString());
            }
            byte[] encryptedRequest = SessionManager.instance.keyCard.signData(this.requestData, this.requestData.length);
            synchronized (this) {
                this.worker = new RequestThread(3, this, requestUrl, this.inputPrefix, Codec.encode(encryptedRequest));
            }
            this.activeCount++;
            this.worker.start();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final boolean isOverloaded() {
        if (this.activeCount > maxConcurrent) {
            return true;
        }
        return false;
    }

    /**
     * Checks the reply's signature while reading the stream into a SignedEnvelope. On failure it
     * records error code 6 and status 1, and keeps whatever payload the envelope holds.
     */
    private synchronized void readResponse(DataInputStream in) {
        SignedEnvelope result = new SignedEnvelope();
        try {
            if (SessionManager.instance.keyCard == null) {
                throw new IOException(Strings.errNoKeyCard);
            }
            SessionManager.instance.keyCard.checkSignature(in, result);
            this.responseData = result.getPayload();
            this.message = "OK";
        } catch (IOException e) {
            this.errorCode = 6;
            this.status = 1;
            this.message = e.getMessage();
            this.responseData = result.getPayload();
        }
    }

    /**
     * On "OK", resultData is the signed reply, read into responseData and the message. Any other code becomes
     * the message. If the listener throws, the error is shown on the listener as a DataView and
     * onComplete is called.
     */
    public final void onResult(int requestType, Object source, String resultCode, Object resultData) {
        // Clearing worker first means isBusy turns false even if the steps below throw.
        synchronized (this) {
            this.worker = null;
        }
        try {
            if (resultCode.equals("OK")) {
                // resultData is cast to String and turned into a data stream by
                // TextUtil.hexToDataStream for the signature check.
                readResponse(TextUtil.hexToDataStream((String) resultData));
            } else {
                this.message = resultCode;
            }
        } catch (Exception e) {
            this.message = new StringBuffer().append("Exception5").append(e.toString()).toString();
        }
        try {
            ResultCallback callback = getListener();
            if (callback == null) {
                return;
            }
            // The listener receives this worker as the source and message as the result code. That
            // code is OK after a good signature check, the check's error text after a failed one,
            // or the code passed in for any other result.
            callback.onResult(requestType, this, this.message, resultData);
        } catch (Exception e) {
            Dialogs.showMessage(e.toString(), (DataView) getListener());
            getListener().onComplete();
        }
    }

    final boolean isBusy() {
        boolean busy;
        synchronized (this) {
            busy = this.worker != null;
        }
        return busy;
    }

    private synchronized ResultCallback getListener() {
        return this.listener;
    }

    final synchronized String setMessage(String message) {
        this.message = message;
        return message;
    }

    /**
     * Also writes the current status into the history record every time the status is read.
     */
    public final synchronized int getStatus() {
        if (this.session != null) {
            this.session.setStatus(this.status);
        }
        return this.status;
    }

    /**
     * Every change of status is copied into the history record, when one exists.
     */
    public final synchronized int setStatus(int status) {
        this.status = status;
        if (this.session != null) {
            this.session.setStatus(this.status);
        }
        return this.status;
    }

    public final synchronized int setErrorCode(int code) {
        this.errorCode = code;
        return code;
    }

    public final String getTitle() {
        return PaymentScreen.buildTitle(this.sessionId, this.account);
    }

    public final void onComplete() {
        getListener().onComplete();
    }

    public final void onProgress(int progress) {
        getListener().onProgress(progress);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
