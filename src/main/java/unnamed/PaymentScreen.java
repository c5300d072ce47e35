/*
 * Runs a J2ME payment flow as a menu state machine. The user picks a directory, then an operation
 * parsed from an XML data file, and fills in a pay form; commission-adjusted amounts are computed,
 * and check, pay and status requests go out through PaymentWorker, with each reply handled in
 * onResult. Each state fills four parallel per-row tables (labels, values, action codes, next
 * states), which are exposed through the DataView getters. setLabels takes the user's pick, pushes
 * onto a history stack and calls goToState or onAction. Per-service commission settings are cached
 * in sessionSettings and kept in a static settingsMap that is written to a key file, and favorites
 * live in a separate record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

import src.lastMIDlet;

public final class PaymentScreen implements ResultCallback, DataView{
	
	private ScreenController host;
	/**
	 * Stack of Integers holding state numbers, the index picked on a list (pushed instead of
	 * states 1 to 3) and negative action codes; setLabels pops it on back and, outside favorites,
	 * maps its depth to a state.
	 */
	private Vector history=new Vector();
	private DataRepository repository=DataRepository.getInstance();
	/**
	 * Built in STATE_LOAD_PAYFORM and reused while the service id matches its operatorId, so
	 * entered values survive leaving and returning; set to null once a payment is done or queued,
	 * or the form is closed.
	 */
	private TransactionForm payForm;
	private String message;
	/**
	 * Read from the key card in the menu constructor; applyPayment then forces rate 3 with the
	 * fixed commission from pinRanges, and checkLimits zeroes every threshold.
	 */
	private boolean limitedMode=false;
	/**
	 * True from entering the favorites list until the favorites editor is left through back;
	 * loadData then keeps the operIndex set by prepareData, and back skips the depth-to-state
	 * mapping.
	 */
	private boolean favoritesMode=false;
	private List menuList=null;
	/**
	 * 0 while no favorites editor is shown, 1 while the directory List is shown, 2 while the
	 * operation multi-select List is shown; setCommand branches on it.
	 */
	private int menuState=0;
	private final Command saveCommand;
	/**
	 * Shared by all instances and opened by the first menu constructor; it stays null when opening
	 * or reading fails, so a later construction tries again, and flushSettings writes nothing
	 * meanwhile.
	 */
	private static KeyFile dataStore=null;
	/**
	 * Maps a service id in decimal, or a provider code, to that service's encoded settings;
	 * flushSettings encodes the whole map into dataStore.
	 */
	private static QueryString settingsMap=null;
	/**
	 * Decoded settings of the current service, filled lazily and reset to null whenever loadData
	 * parses an operation, so the next read comes from settingsMap under the new service id.
	 */
	private QueryString sessionSettings=null;
	/**
	 * False makes loadData parse the XML data file again; STATE_LOAD_DEF and STATE_LOAD_FAVORITES
	 * clear it and loadData sets it.
	 */
	private boolean dataLoaded=false;
	public String serviceName=null;
	public int serviceId=1;
	/**
	 * -1 means no city; any other value switches every URL builder to the
	 * provider/provider_*.cgi/city form.
	 */
	private int cityCode=-1;
	/**
	 * Set by putSetting and cleared only after a successful write in flushSettings, so a failed
	 * write is tried again on the next flush.
	 */
	private static boolean settingsDirty=false;
	/**
	 * Parallel per-row tables: displayLabels[j] holds a title and a caption, displayValues[j] the
	 * row's items or default text, and actionCodes[j][0] the row kind (1 list, 2 choice, 3 or 4
	 * input followed by its max and min); nextStates has one target per item of the list row.
	 */
	private String[][] displayLabels;
	private String[][] displayValues;
	private int[][] actionCodes;
	private int[] nextStates;
	/**
	 * Directory index: it chooses the resource "data"+dataIndex in loadData and the favorites row
	 * dataIndex+1.
	 */
	int dataIndex;
	/**
	 * Position of the wanted oper element in that data file, counted from 0 over all oper
	 * elements.
	 */
	int operIndex;
	/**
	 * Directory chosen in the favorites editor, read back by saveFavorites when save is pressed.
	 */
	private int favoriteIndex;
	/**
	 * Its first character selects the URL form in buildPayUrl, buildStatusUrl and the pay path in
	 * onResult; it must not be empty unless cityCode is set.
	 */
	String providerCode;
	/**
	 * Commission value, followed below by the min and max thresholds and their fees, all as
	 * two-decimal strings loaded from the service settings with "0.00" as default.
	 */
	private String amountText;
	private String minAmount;
	private String minAmountV;
	private String maxAmount;
	private String maxAmountV;
	private String cards;
	/**
	 * Commission mode: 0, 1 and 2 follow the order of the rateModeFixed, rateModePercentOf and
	 * rateModePercentOver choice; 3 is set only in limited mode.
	 */
	private int rate;
	// limited mode: service ids and the digits of their fixed commission
	private int[][] pinRanges = { {  69, 263, 270,  35,  65, 95,108,112, 162,293,358}, { 5, 5,5,5,25, 5,5,5,5,5,25}};
	
	/**
	 * Menu entry point: history starts as [0] and the screen opens on the provider list.
	 */
	public PaymentScreen(ScreenController screen){
		favoriteIndex=-1;
		dataIndex=0;
		operIndex=0;
		saveCommand=new Command(Strings.save, Command.OK, 1);
		providerCode = "";
		amountText="0.00";
		minAmount="0.00";
		minAmountV="0.00";
		maxAmount="0.00";
		maxAmountV="0.00";
		cards=null;
		rate = 0;
		host=screen;
		history.addElement(new Integer(0));
		if (dataStore==null) {
			KeyFile db;

			db=dataStore;
			try {
				dataStore = new KeyFile(lastMIDlet.keyStart,lastMIDlet.keyOp);
				Dialogs.reset();
				byte[] xdata = dataStore.read();
				Dialogs.reset();
				// A record of one byte or less counts as empty: a new empty map is made, and
				// flushSettings writes it only if settingsDirty is already set.
				if (xdata != null && xdata.length > 1) {
					// A settingsMap already held in the static field wins over the stored bytes.
					if (settingsMap == null) {
						settingsMap = new QueryString(xdata, 3);
					}
				} else {
					settingsMap = new QueryString(3);
					flushSettings();
				}
			} catch (IOException e) {
				Dialogs.reset();
				// db holds dataStore as seen on entry, which the enclosing check makes null, so a
				// failed open or read leaves dataStore null.
				dataStore = db;
			}
		}
		// Set before the first state is built, because STATE_LOAD_PAYFORM passes it to
		// TransactionForm.
		limitedMode=SessionManager.instance.keyCard.isCarKey(Strings.limitedModeKey);
		goToState(STATE_LOAD_PROVIDERS);
	}
	
	/**
	 * Resumes a payment from saved parameters without the menus: restore asks for status with 3
	 * and the status URL, otherwise 1 sends a new check to the check URL. History starts as [-1],
	 * so the first back empties it and removes the screen.
	 */
	public PaymentScreen(ScreenController screen,byte [] signedData, Hashtable parameters, int code, String providerCode,boolean restore) throws IOException {
		favoriteIndex=-1;
		saveCommand=new Command(Strings.save, Command.OK, 1);
		amountText="0.00";
		minAmount="0.00";
		minAmountV="0.00";
		maxAmount="0.00";
		maxAmountV="0.00";
		cards=null;
		rate = 0;
		history.addElement(new Integer(-1));
		host=screen;
		serviceId = code;
		this.providerCode = providerCode;
		
		try {
			String session = (String) parameters.get("SESSION");
			String tid = "";
			String number;
			// NUMBER wins over ACCOUNT as the account; with neither, the account is empty.
			if ((number = (String) parameters.get("NUMBER")) == null) {
				number = (String) parameters.get("ACCOUNT");
			}
			if (number != null) {
				tid = number;
			}
			String transId = (String) parameters.get("TRANSID");
			String city = (String) parameters.get("CITY");
			// cityCode must be set before the URL is built, since a city changes its form; a
			// non-numeric CITY throws NumberFormatException, which the last catch handles.
			if(city!=null){
				this.cityCode=Integer.parseInt(city);
			}
			PaymentWorker worker = new PaymentWorker(this,session,tid,transId,0);
			if (restore) {
				String url = buildStatusUrl();
				worker.beginPayment(3,url,signedData,parameters);
				Dialogs.showWait(Strings.statusStage,this);
			} else {
				String url = buildPayUrl();
				worker.beginPayment(1,url,signedData,parameters);
				Dialogs.showWait(Strings.checkStage,this);
			}
			host.showCurrentScreen();
			onComplete();
		} catch (OutOfMemoryError e) {
			Dialogs.showMessage(Strings.outOfMemory+" - "+e.getMessage(),this);
			onComplete();
		} catch(IOException ex) {
			Dialogs.showMessage(Strings.ioError+" - "+ex.getMessage(),this);
			onComplete();
		} catch(Exception ex) {
			Dialogs.reset();
			Dialogs.showMessage("S2612:"+ex.getMessage()+ex.toString(),this);
			onComplete();
		}
	}
	
	private static final int STATE_LOAD_PROVIDERS=0;
	private static final int STATE_LOAD_DEF=1;
	private static final int STATE_LOAD_OPERATORS=2;
	private static final int STATE_LOAD_PAYFORM=3;
	private static final int STATE_SETTINGS=4;
	private static final int STATE_SETUP_RATE = 41;
	private static final int STATE_ENTER_PASSWORD = 43;
	
	private static final int STATE_LOAD_FAVORITES=9;
	
	/**
	 * Targets for a list of length rows: every item but the last goes to state and the last is 999
	 * (back); for STATE_LOAD_DEF the second to last goes to favorites. With three directories the
	 * list has 5 rows and gives {1,1,1,9,999}, matching buildLabels(1).
	 */
	private static int[] makeStates(int state,int length){
		int [] states = new int[length];
		for(int j=0; j<length-1;j++){
			states[j]=state;
		}
		if(state==STATE_LOAD_DEF){
			states[length-2]=STATE_LOAD_FAVORITES;
		}
		
		states[length-1]=999;
		
		return states;
	}
	
	/**
	 * Fills the four tables for state; setLabels pushes history first, since STATE_LOAD_DEF and
	 * loadData read the index on top.
	 */
	private void goToState(int state){
		switch(state){
			// Reached when back empties history.
			case -1:
				host.removeScreen(PaymentScreen.this);
			break;
			
			case STATE_LOAD_PROVIDERS:
				favoritesMode=false;
				displayValues=new String[][]{buildLabels(1)};
			    displayLabels=new String[][]{{Strings.providersTitle}};
				nextStates=makeStates(STATE_LOAD_DEF,displayValues[0].length);
				actionCodes=new int[][]{{1}};
			break;
			
			// The top of history is the directory index that setLabels pushed for this pick, and
			// it must be in dataIndex before buildLabels(2) loads that directory's operations.
			case STATE_LOAD_DEF:
				Dialogs.showWait(Strings.loading,this);
				onComplete();
				dataIndex=((Integer)history.lastElement()).intValue();
			    displayValues=new String[][]{buildLabels(2)};
                displayLabels=new String[][]{{Strings.operatorsTitle}};
	            nextStates=makeStates(STATE_LOAD_PAYFORM,displayValues[0].length);
                actionCodes=new int[][]{{1}};
				// Clearing dataLoaded makes the next pay form parse the data file for the newly
				// chosen operation.
				dataLoaded=false;
			break;
			
			// Pay, settings and back for the parsed service; nextStates follow the same item
			// order.
			case STATE_LOAD_OPERATORS:
				loadData();
				displayValues=new String[][]{{Strings.pay,Strings.settings,Strings.back}};
                displayLabels=new String[][]{{serviceName}};
                nextStates=new int[]{STATE_LOAD_PAYFORM,STATE_SETTINGS,999};
                actionCodes=new int[][]{{1}};
			break;
			
			case STATE_LOAD_PAYFORM:
				// prepareData runs first because, for favorites, it sets dataIndex and operIndex
				// and rewrites the history top that loadData reads.
				prepareData();
				loadData();
				int length = repository.linkVector.size();
				actionCodes=new int[length][];
				displayValues=new String[length][];
				displayLabels=new String[length][];
				boolean[] forceDefaults = new boolean[length];
				String[] userInputTypes = new String[length];
				String[] remoteKeys = new String[length];
				String[][] remoteValues = new String[length][];


				// The descriptors become a new form only for a new service; otherwise the old form
				// and its entered values are shown again.
				if(payForm==null||serviceId!=payForm.operatorId){
											
											// Without this reset, a city from an earlier form
											// would still steer the URLs.
											this.cityCode=-1;	
											String[] nameType = repository.optionNames;
											String[] nameKeys = repository.outNames;
											Vector defaultsVector = repository.pathVector;
											Vector remoteValuesVector = repository.resultVector;
											Vector types = repository.linkVector;
											
										for(int j=0;j<length;j++){
											
											// Descriptor from loadData: k[0] is the kind, k[1] an
											// index into optionNames for the caption, k[2] 1 when
											// required; a choice then has its param index, an
											// input its min and max.
											int[] k=(int[])types.elementAt(j);
											String title="0";
											if(j==0){
												title=serviceName;
											}
											String typeKey = nameType[k[1]];
											// The last two slots are the mask index (-1 for none)
											// and the where index in both the 6-int choice layout
											// and the 7-int input layout, so they are read from
											// the end.
											remoteKeys[j]=nameKeys[k[k.length-1]];
											if(k[k.length-2]!=-1){
												userInputTypes[j]=(String)defaultsVector.elementAt(k[k.length-2]);
											}
											if(k[2]==1){
												forceDefaults[j]=true;
											}
											
											switch(k[0]){
												
												// choices[0] are the shown texts and choices[1] the
												// values sent; the values are copied into a new
												// array.
												case 2:
													actionCodes[j]=new int[]{2,0};
													String[][] choices=(String[][])remoteValuesVector.elementAt(k[3]);
													displayValues[j]=choices[0];
													remoteValues[j]=new String[choices[1].length];
													for(int i=0;i<choices[1].length;i++){
														remoteValues[j][i]=choices[1][i];
													}
												break;												
												
												// Required inputs get a * after the caption; the
												// codes become {kind, max, min} from k[4] and k[3].
												case 3:
												case 4:
													if(k[2]==1){
														typeKey+="*";
													}
													actionCodes[j]=new int[]{k[0],k[4],k[3]};
													displayValues[j]=new String[]{""};
												break;												

												default:
												break;
											}
											displayLabels[j]=new String[]{title,typeKey};
										}
				boolean flag=false;
				// Tells the form whether the key counter is zero.
				if(SessionManager.instance.getKeyCounter()==0){
					flag=true;
				}
				payForm=new TransactionForm(serviceId,displayLabels,actionCodes,displayValues,forceDefaults,remoteKeys,userInputTypes,remoteValues,flag,limitedMode,pinRanges);
				}
				// The form's tables are used even when it was just built, so the form decides the
				// final rows and next states.
				actionCodes=payForm.fieldTypes;
				displayValues=payForm.fieldDefaults;
				displayLabels=payForm.fieldLabels;
				nextStates=payForm.nextStates;
			break;
			
			// Limited mode offers only the test report; otherwise rate setup goes through the
			// password screen when an AdminPasswordSHA1 setting is stored.
			case STATE_SETTINGS:
				int nextSt;
				if(limitedMode)
					{
						displayValues=new String[][]{{Strings.testReport,Strings.back}};
						displayLabels=new String[][]{{serviceName+" - "+Strings.settings}};
						nextStates=new int[]{-process_sendTestReport,999};
						actionCodes=new int[][]{{1}};
					}
					else
					{
						String adminPasswordHash=SessionManager.instance.getSettingOrEmpty("AdminPasswordSHA1");
						// An empty or missing hash skips the password.
						nextSt=adminPasswordHash.equals("") ? STATE_SETUP_RATE : STATE_ENTER_PASSWORD;
						displayValues=new String[][]{{Strings.rateSetup,Strings.testReport,Strings.back}};
						displayLabels=new String[][]{{serviceName+" - "+Strings.settings}};
						nextStates=new int[]{nextSt,-process_sendTestReport,999};
						actionCodes=new int[][]{{1}};
					}
			break;
			// Row 0 is a password input with codes {3,24,4}; row 1 is the list, so item 0 runs
			// process_goToSetUp and item 1 goes back, while values[1] carries the typed text.
			case STATE_ENTER_PASSWORD:
				displayLabels=new String[][]{{Strings.passwordTitle,Strings.passwordLabel},{"0"}};
				displayValues=new String[][]{{""},{Strings.ok,Strings.back}};
				actionCodes=new int[][]{{3,24,4},
									    {1}};
				nextStates=new int[]{-process_goToSetUp,999};
			break;
			// Rows 0 to 5 are the commission, the rate mode choice carrying rate, the min
			// threshold, its fee, the max threshold and its fee; row 6 is the save/back list, so
			// process_saveRate reads values[1] to values[6].
			case STATE_SETUP_RATE:
				
				actionCodes = new int[][] {
					{ 3, 6, 1 },
					{ 2, rate },
					{ 4, 6, 1 },
					{ 3, 6, 1 },
					{ 3, 8, 1 },
					{ 3, 6, 1 },
					{ 1 } };
			
				displayLabels = new String[][] {
					{ Strings.rateTitle, Strings.commission },
					{ "0", Strings.rateType },
					{ "0",Strings.minAmountLabel },
					{ "0", Strings.feeLabel + "(" + Strings.currency() + "):"},
					{ "0", Strings.maxAmountLabel },
					{ "0", Strings.feeLabel + "(" + Strings.currency() + "):"},
					{ "0" } };
				
				displayValues = new String[][] {
					{ amountText },
					{ Strings.rateModeFixed, Strings.rateModePercentOf, Strings.rateModePercentOver }, 
					{ minAmount },
					{ minAmountV },
					{ maxAmount },
					{ maxAmountV },
					{ Strings.save, Strings.back } };
								
				nextStates = new int[] { -process_saveRate, 999};
				break;
			
			
			// Loads the saved favorites and lists the operations they point to across all
			// directories.
			case STATE_LOAD_FAVORITES:
				Dialogs.showWait(Strings.loading,this);
				onComplete();
				dataLoaded=false;
				displayLabels=new String[][]{{Strings.favorites}};
				int[][] favorites = null;
				try{
					favorites = loadFavorites();
				}
				catch(Exception e){
					e.printStackTrace();
					// an unreadable record lists no favorites
					favorites=noFavorites();
				}
			    displayValues=new String[][]{repository.loadAllOperations(favorites,this)};
				nextStates=new int[displayValues[0].length];
		        // Every item but the last two opens a pay form; the last two are taken as edit
		        // favorites and back, so the list needs at least two rows.
		        for(int j=0; j<nextStates.length-2;j++){
			    	nextStates[j]=STATE_LOAD_PAYFORM;
		        }
		         nextStates[nextStates.length-2]=-process_editFavorites;
		         nextStates[nextStates.length-1]=999;
                actionCodes=new int[][]{{1}};
			break;

			default:
			break;
		}
		System.gc();
	}
	
	/**
	 * Case 1 lists the directory names plus favorites and back, case 2 the operations of dataIndex
	 * plus back; any other value returns null.
	 */
	private String[] buildLabels(int what){
		String[] s = null;
		switch(what){
			case 1:
				String[] names=repository.getDirNames();
				s=new String[names.length+2];

				for(int j=0;j<names.length;j++){
					s[j]=names[j];
				}
				
				s[s.length-2]=Strings.favorites;
				s[s.length-1]=Strings.back;
			break;
			
			case 2:
                names=repository.loadOperations(dataIndex,this);
				s=new String[names.length+1];

				for(int j=0;j<s.length-1;j++){
					s[j]=names[j];
				}
				s[s.length-1]=Strings.back;
            break;

			default:
			break;
   		}
		
		return s;
	}
	
	/**
	 * Action codes: setLabels negates a nextStates entry below -1 to get one, so -311 runs
	 * process_sendPayment.
	 */
	private static final int process_showConfirm=31;
	private static final int process_closeForm=33;
	private static final int process_sendTestReport=42;
	private static final int process_editFavorites=91;
	private static final int process_createReceipt=99;
	private static final int process_sendPayment=311;
	private static final int process_deferPayment=312;
	private static final int process_saveRate=411;
	private static final int process_goToSetUp=431;
	
	/**
	 * Runs action on the row values as setLabels received them; setCommand also calls
	 * process_editFavorites with null values.
	 */
	private void onAction(int action,String[] values) {
		switch(action){
			case process_showConfirm:{
				// applyInput stores the inputs in payForm.values; on failure its message is shown
				// and the tables stay on the form.
				if(!payForm.applyInput(values)){
					Dialogs.showMessage(payForm.message,this);
					break;
				}
					
				// applyPayment shows its own message when it refuses the amounts.
				if(!applyPayment()){
					break;
				}
						
				StringBuffer buff=new StringBuffer(Strings.confirmTitle+Strings.newline);
				buff.append(payForm.message);
				buff.append(Strings.newline);	
				// Limited mode lists the amount, the form's percent and the total; otherwise the
				// total comes first.
				if(limitedMode==false)
				{
					buff.append(Strings.amountAllLabel+": ");	
					buff.append(payForm.values.get("AMOUNT_ALL"));
					buff.append(Strings.newline);
					buff.append(Strings.amountLabel+": ");	
					buff.append(payForm.values.get("AMOUNT"));
				}
				else
				{
				buff.append(Strings.amountLabel+": ");	
				buff.append(payForm.values.get("AMOUNT"));
				buff.append(Strings.newline);	
				buff.append(Strings.percentLabel+": ");	
				buff.append(payForm.percent+"%");	
				buff.append(Strings.newline);
				buff.append(Strings.amountAllLabel+": ");	
				buff.append(payForm.values.get("AMOUNT_ALL"));
				}
				displayLabels=new String[][]{{buff.toString()}};
				displayValues=new String[][]{{Strings.confirm,Strings.deferAction,Strings.back}};
				actionCodes=new int[][]{{1}};
				// Item 0 sends, item 1 queues, item 2 goes back.
				nextStates=new int[]{-process_sendPayment,-process_deferPayment,999};
			break;
			}
			case process_closeForm:
				payForm=null;
				Dialogs.showMessage(Strings.formClosed,this);
				System.gc();
			break;
			// showDialog pops the -42 that setLabels pushed.
			case process_sendTestReport:{
				StringBuffer buff = new StringBuffer();
				buff.append(Strings.providerLabel + ": ");
				buff.append(providerCode);
				buff.append("\n");
				buff.append(Strings.serverLabel + ": ");
				buff.append(SessionManager.baseUrl);
				buff.append("\n");
				buff.append(Strings.urlLabel + ": ");
				buff.append(buildPayUrl());
				showDialog(Strings.testReportTitle + " " + serviceName, buff.toString());				
				break;
			}
			case process_editFavorites:{
				// menuState 1 tells setCommand that the directory List is showing.
				menuState=1;
					    menuList=new List(Strings.favoritesEdit,Choice.IMPLICIT,repository.getDirNames(),null);
			menuList.addCommand(Dialogs.backCommand);
			menuList.addCommand(Dialogs.okCommand);
			menuList.setCommandListener(this.host.midlet);
			Display.getDisplay(this.host.midlet).setCurrent(menuList);
			break;
			}
			case process_createReceipt:{
				// The receipt comes from the history record stored under the service id and the
				// form's SESSION.
				String data = (String) payForm.values.get("SESSION");
				HistoryRecord record = SessionManager.instance.getHistory().find(Integer.toString(serviceId, 10), data);
				host.pushScreen(new MessageForm(host, record.toDetailedString(), record.toReceiptText()));
			break;
			}
			case process_sendPayment:
			// Check stage: the body is the SessionManager body for the form values followed by
			// every value except CITY as key=value and CRLF, in Hashtable enumeration order.
			try{
				Dialogs.showWait(Strings.checkStage,this);
				onComplete();
				onProgress(3);
			
				StringBuffer req = new StringBuffer();
				Enumeration tmpEnum = payForm.values.keys();
				String data; 
				while(tmpEnum.hasMoreElements())
				{
					data = (String) tmpEnum.nextElement();
					if(data != null){
						// CITY is not sent but sets cityCode, which has to happen before
						// buildPayUrl below.
						if(data.equals("CITY"))
						{
							this.cityCode = Integer.parseInt(((String)payForm.values.get(data)));
						}
						else
						{
							String s = (String)payForm.values.get(data);
							req.append( data + "=" + s + "\r\n");
						}
					}
				}
				byte [] outdata = null;
				StringBuffer baseBuf = new StringBuffer(SessionManager.instance.buildRequestBody(payForm.values));
				baseBuf.append((Object) req);
				// Codec.decode turns the built text into the byte array passed to the worker.
				outdata = Codec.decode(baseBuf.toString());
				String session = (String) payForm.values.get("SESSION");
				String account = "";
				String number;
				if((number = (String) payForm.values.get("NUMBER"))==null){
					number = (String) payForm.values.get("ACCOUNT");
				}
				if(number != null){
					account = number;
				}
				String transId = (String) payForm.values.get("TRANSID");
				// Started with 1 and the check URL; the worker is given this screen as its
				// ResultCallback.
				PaymentWorker pw = new PaymentWorker(PaymentScreen.this,session,account,transId,0);
				pw.beginPayment(1,buildPayUrl(),outdata,payForm.values);
			}catch (OutOfMemoryError e) {
				Dialogs.showMessage("Out of memory ERROR. Restart Application. - " + e.getMessage(), this);
			}
			catch(IOException ex){
				Dialogs.showMessage(Strings.ioError + " - " + ex.getMessage(), this);
			}
			catch(Exception ex){
				Dialogs.reset();
				Dialogs.showMessage("S2610:" + ex.getMessage() + ex.toString(), this);
			}
			break;
			// Queues the payment instead of sending it: a fresh SESSION and the SD, AP and OP
			// settings are put first, then every form value, so a SESSION in the form replaces the
			// fresh one.
			case process_deferPayment:{
				try{
					Hashtable tmp = new Hashtable();
					tmp.put("SESSION", SessionManager.instance.nextSessionId());
					tmp.put("SD", SessionManager.instance.getSetting("SD"));
					tmp.put("AP", SessionManager.instance.getSetting("AP"));
					tmp.put("OP", SessionManager.instance.getSetting("OP"));
					Enumeration tmpEnum = payForm.values.keys();
					while(tmpEnum.hasMoreElements())
					{
						String key = (String) tmpEnum.nextElement();
						if (key != null) {
							tmp.put(key, payForm.values.get(key));
						}
					}
					
					String session = (String) tmp.get("SESSION");
					String account = "";
					String number;
					if((number = (String) tmp.get("NUMBER"))==null){
						number = (String) tmp.get("ACCOUNT");
					}
					if(number != null){
						account = number;
					}
					
					// A busy worker aborts with an IOException that the outer catch shows with
					// code S26187.
					PaymentWorker worker = new PaymentWorker(PaymentScreen.this,session,account,(String) tmp.get("TRANSID"),2);
					if (worker.isBusy()) {
						throw new IOException("payment is busy");
					}
					try {
						worker.prepareSession(2,tmp);
					} catch (Exception e) {
						throw new IOException("Payment.postpone: " + e.getMessage());
					}
					StringBuffer buff = new StringBuffer(buildTitle(session,account));
					
					buff.append(Strings.paymentQueued);
					setMessage(buff.toString());
					// Dropping the form makes the next pay form for this service start empty.
					payForm=null;
					Dialogs.showMessage(message,this);
					onComplete();
				} catch (Exception ex) {
					StringBuffer buff = new StringBuffer(Strings.paymentQueueFailed + ": ");
					buff.append(ex.getMessage());
					setMessage(buff.toString());
					Dialogs.showMessage("S26187:"+message,this);
				}
				break;
			}
			
			// values[1..6] follow the rows of STATE_SETUP_RATE; each amount is normalised to two
			// decimals and compared with the current text, so settings are written only when
			// something changed.
			case process_saveRate:{
				boolean flag=false;
				String str = formatAmount(values[1]);
				if(!amountText.equals(str) ){
					amountText=str;
					flag=true;
				}
				// values[2] is the picked rate mode index.
				if(rate!=Integer.parseInt(values[2])){
					rate=Integer.parseInt(values[2]);					
					flag=true;					
				}
				str = formatAmount(values[3]);
				if(!minAmount.equals(str)){
					minAmount=str;
					flag=true;
				}
				str = formatAmount(values[4]);
				if(!minAmountV.equals(str) ){
					minAmountV=str;
					flag=true;					
				}
				str = formatAmount(values[5]);
				if(!maxAmount.equals(str) ){
					maxAmount=str;
					flag=true;
				}
				str = formatAmount(values[6]);
				if(!maxAmountV.equals(str) ){
					maxAmountV=str;
					flag=true;
				}
				// saveAmounts updates settingsMap and flushSettings writes it to the key file.
				if(flag){
					saveAmounts();	
					flushSettings();
				}	
				// Pops the -411 that setLabels pushed before the message is shown.
				history.removeElementAt(history.size()-1);
				Dialogs.showMessage(serviceName+ " "+Strings.settingsSaved,this);									
				break;
			}			
			case process_goToSetUp:{
				// values[1] is the typed password; its convertCode form is compared with the
				// stored AdminPasswordSHA1 setting.
				String adminPasswordHash = values[1];
				SessionManager tmp = SessionManager.instance;
				if(tmp.convertCode(adminPasswordHash).equals(SessionManager.instance.getSetting("AdminPasswordSHA1")))
				{
					// On a match the -431 is popped and the rate setup replaces the password
					// screen.
					history.removeElementAt(history.size()-1);
					goToState(STATE_SETUP_RATE);
				}
				else 
					Dialogs.showMessage(Strings.wrongPassword,this);
			break;
			}
			default:
			break;
		}
		
		System.gc();
	}
	
	/**
	 * Normalises the decimal text with TextUtil and formats it as an Amount with two decimals.
	 */
	private static String formatAmount(String value) {
		return new Amount(TextUtil.normalizeDecimal(value)).format(2);
	}
	
	
	/**
	 * Writes the commission settings into the current service's entry under short keys; cards is
	 * written only when it was loaded.
	 */
	private void saveAmounts() {
		putSetting("dk", amountText);
		putSetting("dkmn", minAmount);
		putSetting("dkmnv", minAmountV);
		putSetting("dkmx", maxAmount);
		putSetting("dkmxv", maxAmountV);
		putSetting("re", Integer.toString(rate,10));
		if (cards != null) {
			putSetting("cards", cards);
		}
	}
	
	/**
	 * Writes the whole settingsMap only when something changed and both the store and the map
	 * exist; any failure keeps settingsDirty set.
	 */
	private static void flushSettings() {
		if(!settingsDirty 
			|| dataStore == null 
			|| settingsMap == null){ 
			return;
		}
		try {
			byte[] xdata = settingsMap.encode().getBytes();
			Dialogs.reset();
			dataStore.write(xdata);
			settingsDirty=false;
		} catch (IOException e) {
			Dialogs.reset();
		} catch (Exception e) {
			Dialogs.reset();
		}
	}
	
	/**
	 * Does nothing before settingsMap exists; if sessionSettings was never loaded, a new empty one
	 * is started, and loadData reads the settings first, which loads a stored entry when one
	 * exists.
	 */
	private void putSetting(String key, String value) {
		if(settingsMap == null){	
			return;
		}
		try {
			if (sessionSettings == null) {
				sessionSettings = new QueryString();
			}
			sessionSettings.set(key, value);
			// The service's whole entry is encoded again after each key, so settingsMap holds
			// current text; nothing reaches storage until flushSettings.
			settingsMap.set(Integer.toString(serviceId,10), sessionSettings.encode());
			settingsDirty = true;
		} catch (IOException e) {
		}		
	}
	
	/**
	 * Handles worker replies: status 1 checks the check reply and starts the pay request, 0 checks
	 * the pay reply and asks for status, 3 reads the status reply. A reportError of 1 ends in a
	 * retry choice that carries message.
	 */
	public final void onResult(int status,Object source,String errorMessage,Object data){
		int reportError=0;
		Hashtable params;
		message=null;
		// Any error text other than "OK" ends the flow with worker status 202.
		if(errorMessage!=null&&!errorMessage.equals("OK")){
			PaymentWorker worker=(PaymentWorker)source;
			setMessage(errorMessage);
			worker.setStatus(202);
			Dialogs.showMessage(message,PaymentScreen.this);
			onComplete();
			return;
		}
		
		PaymentWorker worker=(PaymentWorker)source;
		// RESULT and ERROR come from the reply; parseCode maps a missing or non-numeric code to -2
		// and an empty one to -1.
		params=PaymentScreen.parseResponse(worker);

		switch(status){
			
			case 0:{
				int result=PaymentScreen.parseCode((String)params.get("RESULT"));
				int error=PaymentScreen.parseCode((String)params.get("ERROR"));
				// reportError prefixes message with the worker title and returns that title, which
				// url keeps for the IOException text below.
				String url=reportError(worker,result,error);
				// Pay accepted: unless the worker reports overload, the status request is sent at
				// once with the same data.
				if(result==0&&error==0){
					if(worker.isOverloaded()){
						worker.setStatus(26);
						setMessage(worker.getTitle()+" - "+Strings.serverBusy+".");
						reportError=1;
						break;
					}
					try{
						worker.getStatus();
						Dialogs.showWait(Strings.checkStage + " OK"+Strings.newline+Strings.payStage+" OK"+Strings.newline+Strings.statusStage,PaymentScreen.this);
						onComplete();
						worker.sendRequest(buildStatusUrl(),data);
					}catch(IOException e){
						setMessage(url+Strings.errorLabel+" "+e.getMessage());
						worker.setStatus(202);
						reportError=1;
					}
					break;
				}
				// Any other pair marks the worker with the error and builds the error message.
				reportError=1;
				worker.setStatus(error);
				reportError(worker,result,error);
				break;
			}
			
			case 1:{
				int result=PaymentScreen.parseCode((String)params.get("RESULT"));
				int error=PaymentScreen.parseCode((String)params.get("ERROR"));				
				String tid;
				String output=null;
				// A TRANSID first seen in the check reply is stored on the worker and later
				// appended to the pay request.
				if(worker.transactionId==null&&(tid=(String)params.get("TRANSID"))!=null){
					worker.transactionId=tid;
					output="TRANSID="+tid+"\r\n";					
				}	
				try{															
					// The check passes on result 0, or on result 1 together with error 1; anything
					// else is reported.
					if(result!=0&&!(result==1&&error==1)){
						reportError=1;
						reportError(worker,result,error);
						worker.setStatus(error);
					}else{
						// recordType 0 and 2 go on to pay, 1 stops with status 101.
						switch(worker.recordType){
							case 0:
							case 2:
									if(worker.isOverloaded()){
										worker.setStatus(26);
										setMessage(worker.getTitle()+Strings.serverBusy+".");
									}else{
										worker.getStatus();
										String reportCheck=Strings.checkStage + " OK"+Strings.newline+Strings.payStage;
										Dialogs.showWait(reportCheck,PaymentScreen.this);onComplete();
										
										int length = providerCode.length();
										String path;

										// The pay URL follows the same rules as buildPayUrl but
										// ends in _pay.cgi.
										if (cityCode != -1) {
											path = SessionManager.baseUrl+providerCode+"/"+providerCode+"_pay.cgi/"+cityCode;
										} else {
											switch(providerCode.charAt(0)) {
												case '!':
													path = SessionManager.baseUrl+providerCode.substring(1)+"_pay.cgi";
													break;
												case '/':
													path = SessionManager.baseUrl+"generic/ge_pay.cgi/"+serviceId;
													break;
												case '?':
													if (length == 1) {
														path = SessionManager.baseUrl+"ge/ge_pay.cgi/"+serviceId;
														break;
													} 
													path = SessionManager.baseUrl+providerCode.substring(1)+"/"+providerCode.substring(1)+"_pay.cgi/"+serviceId;
													break;
												default:
														String suffix = providerCode.equals("pn") ? "/" + serviceId : "";
														path = SessionManager.baseUrl+providerCode+"/"+providerCode+"_pay.cgi"+suffix;
													break;
											}
										}
										
										// A worker still busy aborts with X3002, which the catch
										// below turns into status 202.
										if(worker.isBusy()){
											throw new IOException("X3002");
										}
										// With a new TRANSID the request text gets its line
										// appended and is signed again, so the signature covers
										// the id.
										if(output!=null){
											worker.requestData=Codec.decode(Codec.encode(worker.requestData)+output);
											worker.paymentData=SessionManager.instance.keyCard.signData(worker.requestData,worker.requestData.length);
										}
										worker.setMessage("0K");						
										worker.prepareSession(0,data);
										// The request thread is created under the worker's lock,
										// then counted and started.
										synchronized(worker) {
											worker.worker=new RequestThread(0,worker,path,worker.inputPrefix, Codec.encode(worker.paymentData));
										}
										worker.activeCount++;
										worker.worker.start();				
									}
							break;
							case 1:
								setMessage(worker.getTitle()+Strings.pagePayment+".");
								worker.setStatus(101);
								break;							
							default:{
								worker.setStatus(error);
							}
							
							break;
						}
						
					}
				}catch(IOException e){
					setMessage(worker.getTitle()+Strings.errorLabel +" "+e.getMessage());
					worker.setStatus(202);
					reportError=1;
				}
				
				break;
				}
			
			// Status mapping: -2 gives 26; -1 gives 30 with error 11 when ERROR is 11 and 26
			// otherwise; other results below 2 give 30 with error 11; 2 to 6 mean still processing
			// (24); 7 with error 0 completes (100); higher results show their error at once.
			case 3:{
				int result=PaymentScreen.parseCode((String)params.get("RESULT"));
				int error=PaymentScreen.parseCode((String)params.get("ERROR"));
				worker.setErrorCode(error);
				if(result==-2){
					worker.setStatus(26);
				}else if(result==-1){
					if(error==11){
					worker.setStatus(30);
					worker.setErrorCode(11);
					reportError(worker,result,error);
					reportError=1;
					} else {
					worker.setStatus(26);
					reportError=1;
					}
				}else if (result<2){
					worker.setStatus(30);
					worker.setErrorCode(11);
					reportError=1;
				}else if (result>1 && result<7){
					message=null;
					worker.setStatus(24);
					StringBuffer tmpBuff=new StringBuffer(Strings.checkStage + " OK"+Strings.newline+Strings.payStage+" OK"+Strings.newline+Strings.statusStage+":");
					
					tmpBuff.append(Strings.newline);
					tmpBuff.append(worker.session.getNumber());
					tmpBuff.append(Strings.newline);
					tmpBuff.append(worker.getTitle());
					setMessage(tmpBuff.toString());
					reportError=1;
				}else if (result==7){
				if(error==0){
					worker.setStatus(100);
					StringBuffer b1=new StringBuffer(Strings.checkStage + " OK"+Strings.newline+Strings.payStage+" OK"+Strings.newline+Strings.statusStage+" OK"+Strings.newline);	
					
					b1.append(worker.getTitle());
					b1.append(Strings.newline);
					b1.append(Strings.paymentDone + ".");
					b1.append(formatPinInfo(params));					
					setMessage(b1.toString());
					payForm=null;
					Dialogs.showMessage(message,PaymentScreen.this);
					onComplete();						
				}else{
					worker.setStatus(30);
					worker.setErrorCode(error);
					reportError(worker,result,error);
					reportError=1;
				}
				}else{
					reportError(worker,result,error);
					worker.setStatus(error);
					Dialogs.showMessage(message,PaymentScreen.this);
					onComplete();
				}
				
				// A reported case without text still gets a message, so the retry choice is shown.
				if( reportError==1 && message == null){
					setMessage("Status: "+errorMessage+"; Error: "+worker.errorCode);
				}
			break;
			}
			
			default:
				Dialogs.reset();
				Dialogs.reset();
			break;
				 
		}
		
		// The retry choice appears only for reported cases with non-empty text.
		if(message != null && !message.equals("") && reportError==1){
			Dialogs.showChoice(message,this,Strings.retry+" "+Strings.paymentLabel);
			onComplete();
		}
		
		System.gc();
	}
	
	/**
	 * values[0] is "1" for a selection and anything else for back. values[j+1] holds the value of
	 * row j, and the selected index is read from the first row whose action code is 1.
	 */
	public final void setLabels(String[] values){
		// index stays 0 when no row has action code 1.
		int index=0;
		if(values[0].equals("1")){
			for(int j=0;j<actionCodes.length;j++){
			if(actionCodes[j][0]==1){
					index=Integer.parseInt(values[j+1]);
					break;
				}
			}
			// Targets of -1 and above are states; 1 to 3 push the picked index instead, because
			// STATE_LOAD_DEF and loadData read it from history as a directory or operation index.
			if(nextStates[index]!=999&&nextStates[index]>=-1){
				if(nextStates[index]!=1&&nextStates[index]!=2&&nextStates[index]!=3){
					history.addElement(new Integer(nextStates[index]));
					// Entering favorites switches back handling and loadData to favorites mode.
					if(nextStates[index]==STATE_LOAD_FAVORITES){
						favoritesMode=true;
					}
				}else{
					history.addElement(new Integer(index));
				}
				goToState(nextStates[index]);
			}else if(nextStates[index]<0){
				if(nextStates[index]==-15){
					operIndex=index;
				}else{
					history.addElement(new Integer(nextStates[index]));
				}
				onAction(-nextStates[index],values);
			}else{
				// 999 is back, run as a values[0] of "2".
				setLabels(new String[]{"2"});
			}

		}else{
			

            // Back: pop the current entry, then drop the negative action codes beneath it.
            history.removeElementAt(history.size()-1);
	 		if(history.size()>0){
				int previousState = ((Integer)history.lastElement()).intValue();
				while (history.size() != 0 && previousState < 0) {
					history.removeElementAt(history.size()-1);
					previousState=((Integer)history.lastElement()).intValue();
				}
				
				// Outside favorites the depth names the state: 1 is the provider list, 2 the
				// operation list, 3 the pay form. With [0,4,7] plus an action code, back pops to
				// [0,4,7] and rebuilds the pay form, where loadData takes 7 as operIndex.
				if(history.size()<4&&favoritesMode==false){
					previousState=history.size()-1;
					if(history.size()==3){
						previousState=STATE_LOAD_PAYFORM;
					}
				}
				goToState(previousState);
			}else{
				// An empty history removes the screen.
				goToState(-1);
			}
		}
		System.gc();
	}
	
	/**
	 * Check URL: with a city, provider/provider_pay_check.cgi/city. Otherwise "!" uses the rest of
	 * the code as script prefix, "/" the generic script with the service id, "?" alone ge and
	 * "?name" name with the id, and other codes their own folder, adding the id only for "pn".
	 * "?ab" with service 12 gives baseUrl+"ab/ab_pay_check.cgi/12".
	 */
	private String buildPayUrl() {
		String path = null;
		if (cityCode != -1) {
				path = SessionManager.baseUrl+providerCode+"/"+providerCode+"_pay_check.cgi/"+cityCode;
		}  else {
			switch(providerCode.charAt(0)) {
				case '!':
					path=SessionManager.baseUrl+providerCode.substring(1)+"_pay_check.cgi";
					break;
				case '/':
					path = SessionManager.baseUrl+"generic/ge_pay_check.cgi/"+serviceId;
					break;
				case '?':
					if (providerCode.length() == 1) {
						path = SessionManager.baseUrl+"ge/ge_pay_check.cgi/"+serviceId;
						break;
					} 
					path = SessionManager.baseUrl+providerCode.substring(1)+"/"+providerCode.substring(1)+"_pay_check.cgi/"+serviceId;
					break;
				default:
					String suffix = providerCode.equals("pn") ? "/" + serviceId : "";
					path = SessionManager.baseUrl+providerCode+"/"+providerCode+"_pay_check.cgi"+suffix;
					break;
			}
		}
		return path;
	}

	/**
	 * Same choice as buildPayUrl with _pay_status.cgi, except that the "/" and "?" forms carry no
	 * service id; "pn" with service 7 gives baseUrl+"pn/pn_pay_status.cgi/7".
	 */
	private String buildStatusUrl() {
		String path;
		int len = providerCode.length();

		if (cityCode != -1) {
			path = SessionManager.baseUrl+providerCode+"/"+providerCode+"_pay_status.cgi/"+cityCode;
		} else {
			switch(providerCode.charAt(0)) {
				case '!':
					path=SessionManager.baseUrl+providerCode.substring(1)+"_pay_status.cgi";
					break;
				case '/':
					path = SessionManager.baseUrl+"generic/ge_pay_status.cgi";
					break;
				case '?':
					if (len == 1) {
						path = SessionManager.baseUrl+"ge/ge_pay_status.cgi";
						break;
					} 
					path = SessionManager.baseUrl+providerCode.substring(1)+"/"+providerCode.substring(1)+"_pay_status.cgi";
					break;
				default:
					String suffix = providerCode.equals("pn") ? "/" + serviceId : "";
					path = SessionManager.baseUrl + providerCode + "/" + providerCode + "_pay_status.cgi" + suffix;
					break;
			}
		}
		return path;
	}

	/**
	 * Reads a key of the current service, loading its entry on first use; returns null without
	 * settingsMap, without an entry or on a decode error.
	 */
	private String getSetting(String key) {
		if(settingsMap == null){
			return null;
		}
		try {
			if (sessionSettings == null) {
				String data = settingsMap.get(Integer.toString(serviceId,10));
				if (data == null) {
					// fall back to settings stored under the provider code
					data = settingsMap.get(providerCode);
				} else if(settingsMap.has(providerCode)){
					// Once an entry exists under the service id, one left under the provider code
					// is removed; the removal is written only by a later flushSettings after
					// settingsDirty is set.
					settingsMap.remove(providerCode);			
				}
				if (data == null) {
					return null;
				}
				sessionSettings = new QueryString(data);
			}
			return sessionSettings.get(key);
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Same lookup as getSetting, but a missing key, a missing entry or any failure gives 0.
	 */
	private int getIntSetting(String key) {
		if(settingsMap == null){
			return 0;
		}
		try {
			if (sessionSettings == null) {
				String data = settingsMap.get(Integer.toString(serviceId,10));
				if (data == null) {
					// fall back to settings stored under the provider code
					data = settingsMap.get(providerCode);
				} else if(settingsMap.has(providerCode)){
					settingsMap.remove(providerCode);			
				}
				if (data == null) {
					return 0;
				}
				sessionSettings = new QueryString(data);
			}
			return sessionSettings.getInt(key, 0);
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * The four tables are exposed for reading and replacement through these DataView methods.
	 */
	public final String[][] getItems(){
		return displayLabels;
	}
	
	public final String[][] getDetails(){
		return displayValues;
	}
	
	
	public final int[][] getCounts(){
		return actionCodes;
	}
	
	public final void setItems(String[][] s){
		displayLabels=s;
	}
	
	public final void setCounts(int[][] s){
		actionCodes=s;
	}
	
	public final void setIndices(int[] s){
		nextStates=s;
	}

	public final void setDetails(String[][] s) {
		displayValues=s;
	}

	/**
	 * Forwards a progress value to the host selection; process_sendPayment passes 3.
	 */
	public final void onProgress(int value){
		host.setSelection(value);
	}
	
	/**
	 * null or non-numeric gives -2 and "" gives -1, so -2 marks a missing or broken field for
	 * reportError.
	 */
	private static int parseCode(String str) {
		if (str == null) {
			return -2;
		} else if (str.equals("")) {
			return -1;
		}
		
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return -2;
		}
	}
	
	/**
	 * Parses the worker's reply split on CRLF; if parsing fails, a table with only RESULT set to
	 * the worker's status is returned.
	 */
	private static Hashtable parseResponse(PaymentWorker worker) {
		Hashtable result = null;
		try{
			result = QueryString.parseBytes(worker.responseData,"\r\n");
		}catch(IOException e){
			String message=e.getMessage();
			if(message==null)
				message=Strings.responseError;
			result= new Hashtable();
			result.put("RESULT",Integer.toString(worker.status,10));	
		}
			
		Enumeration keysEnum = result.keys();
		while (keysEnum.hasMoreElements()) {
			String key = (String) keysEnum.nextElement();
			if (key != null) {
				String value = (String) result.get(key);
			}
		}
		return result;
	}
	
	/**
	 * Builds the PIN suffix of the success message from PIN_SERIAL, PIN_VALUE and PIN_END_DATE,
	 * leaving out each missing field.
	 */
	private static String formatPinInfo(Hashtable fields) {
		String pinSerial = (String) fields.get("PIN_SERIAL");
		String value = (String) fields.get("PIN_VALUE");
		String pinValue;
		if (value != null) {
			// Text up to the first space is dropped; without a space the whole value stays.
			int separator = value.indexOf(' ') + 1;
			if (separator != 0) {
				value = value.substring(separator);
			}
			// The value is read as hex and decrypted with the key card; if that fails, the text
			// itself is shown.
			try {
				byte[] data=TextUtil.hexToBytes(value);
				pinValue = "["+Codec.encode(SessionManager.instance.keyCard.decryptBlock(data))+"]";
			} catch (IOException e) {
				pinValue = value;
			} catch (Exception ex) {
				pinValue = value;
			}
		} else {
			pinValue = null;
		}
		String pinEndDate = (String) fields.get("PIN_END_DATE");
		// With only PIN_SERIAL "S1", the label text ends in two spaces, is trimmed, then gets one
		// leading space to separate it from the done text.
		String resultStr=(pinSerial == null ? "" : Strings.pinSerial + ": " + pinSerial) 
				+ " " + (pinValue == null ? "" : Strings.pinValue + ": " + pinValue) 
				+ " " + (pinEndDate == null ? "" : Strings.pinEndDate + ": " + pinEndDate);
		resultStr=resultStr.trim();
		if (resultStr.length() != 0) {
			resultStr = " " + resultStr;
		}
		return resultStr;
	}

	/**
	 * Sets message to the worker title plus a bad-response note when either code is -2, the result
	 * for 0/0 and 7/0, or the error number with its description otherwise.
	 */
	private String reportError(PaymentWorker worker, int result, int error) {
		String url = worker.getTitle();
		if (result == -2 || error == -2) {
			setMessage(url + Strings.badResponse);
		} else if (result == 0 && error == 0) {
			setMessage(url + Strings.resultLabel + " " + result);
		} else if (result == 7 && error == 0) {
			setMessage(url + Strings.resultLabel + " " + result);
		} else {
			setMessage(url + Strings.errorLabel +" " + error + "-"
					+ SessionManager.describeError(Integer.toString(error,10)));
		}
		return url;
	}

	/**
	 * Ignores null and blank text, so an earlier message survives.
	 */
	private synchronized void setMessage(String msg) {
		if (msg == null) {
			return;
		}
		msg = msg.trim();
		if (msg.length() > 0) {
			setMessageText(msg);
		}
	}

	/**
	 * Trims, and keeps the first 254 characters when the text is longer than 255.
	 */
	private synchronized void setMessageText(String msg) {
		this.message = msg == null ? "" : msg.trim();
		if (message.length() > 255) {
			message = message.substring(0, 254).trim();
		}
	}
	
	/**
	 * Asks the host to redraw this screen after a table change or a wait dialog.
	 */
	public final void onComplete(){		
		host.refreshScreen(PaymentScreen.this);
	}
	
	/**
	 * Completes AMOUNT_ALL and AMOUNT in payForm.values from whichever the user gave and the
	 * commission settings; returns false after showing a message when data is missing, a limit is
	 * hit, a result is negative or the calculation fails.
	 */
	private boolean applyPayment(){
		if(limitedMode){
			// Limited mode: the commission is "1" unless serviceId is in pinRanges, where row 1
			// gives the digits after "0.", so 65 gives "0.25" and 69 gives "0.5".
			amountText="1";
			for(int i=0;i<this.pinRanges[0].length;i++){
				if(this.pinRanges[0][i]==serviceId){					
					amountText="0."+String.valueOf(this.pinRanges[1][i]);
					break;
				}
			}			
			rate=3;
		} 
		Amount limit=new Amount(amountText);
		
		
		String amountAllStr = (String) payForm.values.get("AMOUNT_ALL");
		String amountStr = (String) payForm.values.get("AMOUNT");
		// Limited mode treats a missing total as 0, so the total is derived from AMOUNT.
		if(amountAllStr==null){
			if(!limitedMode){
				Dialogs.showMessage("Недостаточно данных"+ Strings.newline+Strings.missingField+Strings.newline+"[ "+Strings.amountAllLabel+" ]",this);
				return false;
			}else{
				amountAllStr="0";
			}
		}	
		if(amountStr==null){
			Dialogs.showMessage("Недостаточно данных"+ Strings.newline+Strings.missingField+Strings.newline+"[ "+Strings.amountLabel+" ]",this);
			return false;
		}
		Amount amountAll = new Amount(amountAllStr);
		Amount amount = new Amount(amountStr);
		Amount stack = new Amount((byte) 0);
		Amount originalAmount;
		if(amountAll.isZero()&&amount.isZero()){
			Dialogs.showMessage("Недостаточно данных"+ Strings.newline+Strings.missingField+Strings.newline+"[ "+Strings.amountAllLabel+" ]"+Strings.newline+Strings.or+" "+Strings.newline+"[ "+Strings.amountLabel+" ]",this);
			return false;
		}
		try {
			// Only AMOUNT given: the total is derived by rate, and checkLimits returning true (a
			// threshold rewrote amount) is reported as a limit error with the amount first
			// entered.
			if(amountAll.isZero()&&!amount.isZero()){
				// Kept aside because checkLimits may overwrite amount.
				originalAmount=new Amount(amount);
				switch(rate){
					case 0:
						amountAll = amount.add(limit);
						break;
					case 1:
						amountAll = amount.add(amount.percentOf(limit));
						break;
					case 2:
						amountAll=amount.percentOf(limit);
						break;
					case 3:
						amountAll = amount.subtract(stack.add(limit).multiply(stack));
						break;
					default:
						break;
				}
				if(checkLimits(amountAll,amount)){
					amountAll.toPlainString();
					amount.toPlainString();
					throw new IOException(Strings.limitError+Strings.newline+"[ "+Strings.amountLabel+" ]"+Strings.newline+originalAmount.toPlainString()+" "+Strings.limitExceeded);
				}
			}else{
				// Total given: when no threshold applied, AMOUNT is derived from the total by
				// rate; rate 3 and unknown rates leave AMOUNT as entered.
				if(!checkLimits(amountAll,amount)){
					switch(rate){
						case 0:
							amount = amountAll.subtract(limit);		
							break;
						case 1:
							amount = amountAll.subtract(amountAll.percentOf(limit));		
							break;				
						case 2:
							// Rate 2 refuses a total whose units do not exceed the commission's.
							if(amountAll.units<=limit.units){
								throw new IOException(Strings.limitError+Strings.newline+"[ "+Strings.amountAllLabel+" ]"+Strings.newline+Strings.mustBe+" "+Strings.or+" "+Strings.limitValue+" "+limit.toPlainString()+" "+Strings.currency());	
							}
							amount = amountAll.add(limit);
							break;
						default:
							break;
					}
				}
			}
			if(amountAll.isNegative() || amount.isNegative()) {
				amountAll.units=0;
				amount.units = 0;
				amountAll.toPlainString();
				amount.toPlainString();
				throw new IOException(Strings.negativeAmount+".");
			}
			// A zero AMOUNT takes the total.
			if ( amount.isZero()) {
				amount.assign(amountAll);
			}
			amountAllStr=amountAll.toPlainString();
			amountStr=amount.toPlainString();
		}catch (IOException e) {
			// These texts are the limit and negative-amount messages built above; other exceptions
			// are shown as a calculation error.
			Dialogs.showMessage("Недостаточно данных" + Strings.newline + e.getMessage(),this);
			return false;
		}catch(Exception ex){
				Dialogs.showMessage(Strings.calcError + Strings.newline + ex.getMessage(),this);
				return false;
		}
		
		
		
		payForm.values.put("AMOUNT_ALL", amountAllStr);
		payForm.values.put("AMOUNT", amountStr);
		return true;
	}
	
	/**
	 * A zero threshold is off. When minA.isAtLeast(amountAll), amount becomes amountAll.add(minAV)
	 * and true is returned, unless minAV.isAtLeast(amountAll) too, which throws a limit error; the
	 * max works the same when maxA.units are below the total. False means amount was left alone.
	 */
	private boolean checkLimits(Amount amountAll, Amount amount) throws IOException{
		// Limited mode also clears the stored thresholds, so both checks are skipped.
		if(limitedMode){
			minAmount="0.00";
			minAmountV="0.00";
			maxAmount="0.00";
			maxAmountV="0.00";
		}
		Amount minA=new Amount(minAmount);
		Amount minAV=new Amount(minAmountV);
		Amount maxA=new Amount(maxAmount);
		Amount maxAV=new Amount(maxAmountV);
		if(!minA.isZero()){
			if(minA.isAtLeast(amountAll)){
				if(minAV.isAtLeast(amountAll)){
					throw new IOException(Strings.limitError+"\n[ "+Strings.amountAllLabel+" ]\n "+Strings.limitValue+" "+minAV.toPlainString()+" "+Strings.currency());
				}else{
					amount.assign(amountAll.add(minAV));
					return true;
				}
			}
		}
		
		if(!maxA.isZero()){
			if(maxA.units<amountAll.units){
				if(maxAV.isAtLeast(amountAll)){
					throw new IOException(Strings.limitError+"\n[ "+Strings.amountAllLabel+" ]\n "+Strings.limitValue+" "+maxAV.toPlainString()+" "+Strings.currency());
				}else{
					amount.assign(amountAll.add(maxAV));
					return true;
				}
			}					
			else
			{
				return false;
			}
		}
		return false;		
	}
	
	/**
	 * Uses the session without its first 8 characters, plus the account: "ABCDEFGH123" and "555"
	 * give "123 [555]: "; a session shorter than 8 characters throws.
	 */
	public static String buildTitle(String session,String account) {
		StringBuffer buffer = new StringBuffer(session.substring(8));
		buffer.append(" [").append(account).append("]: ");
		return buffer.toString();
	}
	
	/**
	 * Handles the favorites editor: select or OK on the directory List opens its operations with
	 * the saved ones checked, back steps from operations to directories or from directories to the
	 * provider list, and save stores the checks.
	 */
	public final void setCommand(Command command){
		int selection;
		// Select while menuState is 2 changes nothing here.
		if(command==List.SELECT_COMMAND||command==Dialogs.okCommand){
			selection=menuList.getSelectedIndex();
			if(menuState==1){
				host.showCurrentScreen();
				menuList=null;
				favoriteIndex = selection;
				menuState=2;				
				Dialogs.showWait(Strings.loading,this);
				onComplete();
				String [] operations = repository.loadOperations(selection,this);
				int[][] favorites = null;
				try{
					// An unreadable favorites record is deleted so that the next load starts
					// empty, and editing starts empty as well.
					favorites = loadFavorites();
					}
				catch(Exception e){
						try{
						// Removes the record store named from keyStart and "-FAVORITES_DATA" in
						// lower case; a missing store is only logged.
						RecordStore.deleteRecordStore((lastMIDlet.keyStart+"-FAVORITES_DATA").toLowerCase());
						}catch(RecordStoreNotFoundException e3){
								e3.printStackTrace();
						}catch(RecordStoreException e1){
								e1.printStackTrace();
						}						
					
					e.printStackTrace();
					favorites=noFavorites();
				}
				menuList=new List(Strings.favoritesEdit,Choice.MULTIPLE,operations,null);
				boolean[] checked = new boolean[operations.length];
				// Row selection+1 holds the saved operation indices of this directory; each must
				// be below operations.length.
				for(int j=0; j<favorites[selection+1].length;j++){
						checked[favorites[selection+1][j]] = true;
				}
				menuList.setSelectedFlags(checked);				
				menuList.addCommand(saveCommand);
				menuList.addCommand(Dialogs.backCommand);
				menuList.setCommandListener(this.host.midlet);
				Display.getDisplay(this.host.midlet).setCurrent(menuList);
			}
		}else if(command==Dialogs.backCommand){
				// Leaving the editor rebuilds the provider list and resets history to [0] and
				// menuState to 0.
				if(menuState==1){
					menuList=null;
					menuState=0;
					goToState(STATE_LOAD_PROVIDERS);
					onComplete();
					history=new Vector();
					history.addElement(new Integer(0));
					host.showCurrentScreen();
				}else if(menuState==2){
					menuList=null;
					menuState=1;
					onAction(process_editFavorites,null);
				}		
		}else if(command==saveCommand){
				saveFavorites(favoriteIndex);
				menuList=null;
				menuState=1;
				this.repository.allOperations=null;
				onAction(process_editFavorites,null);
		}
	}
	
	/**
	 * Rewrites the favorites record with directory's group replaced by the checked operations,
	 * keeping at most 40 overall. A total of 38 with 3 in this group and 6 checked gives 41, so
	 * only the first 5 checked are kept and the total becomes 40.
	 */
	private void saveFavorites(int directory){
		int[][] favorites = null;
		try{
			favorites = loadFavorites();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		boolean[] checked = new boolean[menuList.size()];
		int selected = menuList.getSelectedFlags(checked);
		int available=favorites[0][0];
		int length=(favorites[directory+1]==null||favorites[directory+1].length==0)?0:favorites[directory+1].length;
		available=available-length+selected;
		if(available>40){
			selected-=available-40;
			available=favorites[0][0]-length+selected;
		}
		ByteArrayOutputStream output=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(output);
		try{
			dos.writeInt(available);
			// Record layout: the total, then for each of the six groups its count followed by that
			// many operation indices, in the order loadFavorites reads.
			for(int j=1; j<favorites.length;j++){
				if(j!=directory+1){					
					length=(favorites[j]==null||favorites[j].length==0)?0:favorites[j].length;
					dos.writeInt(length);
					for(int i=0;i<length;i++){
						dos.writeInt(favorites[j][i]);
					}					
				}else{
					int amount=0;
					dos.writeInt(selected);
					// Writes the first selected checked indices in list order.
					for(int i=0; amount<selected&&i<checked.length; i++){
						if(checked[i]){
							dos.writeInt(i);
							amount++;
						}
					}
				}
			}
			saveStore("FAVORITES_DATA",output.toByteArray());
		}catch (IOException ie){
			Dialogs.showMessage("Error "+ie,this);
			onComplete();
			ie.printStackTrace();
		}		
		
		
	}
	
		/**
		 * Writes data to the key file named key under keyStart and closes it; returns false for
		 * null data or any failure, closing the file if it was opened.
		 */
		private static boolean saveStore(String key,byte[] data) {
		KeyFile keyStore=null;
		if (data != null) {
			try {
				keyStore = new KeyFile(lastMIDlet.keyStart, key);
				keyStore.write(data);
				keyStore.close();
				return true;
			} catch (Exception ex) {
				Dialogs.reset();
				if (keyStore != null) {
					try {
						keyStore.close();
						return false;
					} catch (IOException e) {
						Dialogs.reset();
						return false;
					}
				}
				return false;
			}
		}		
		return false;
	}

	/**
	 * Returns the content of the key file named key, or null when it does not exist or cannot be
	 * read.
	 */
	private static byte[] loadStore(String key) {
		KeyFile store=null;
		try {
			if (!KeyFile.exists(lastMIDlet.keyStart, key)) {
				return null;
			}
			store = new KeyFile(lastMIDlet.keyStart, key);
			byte[] result = store.read();
			store.close();
			return result;
		} catch (Exception e) {
				Dialogs.reset();
				if(store!=null){
					try {
						store.close();
						return null;
					}
					catch(Exception e1){
						return null;
					}
				}
				return null;
		}
	}
	
	/**
	 * Returns seven rows: row 0 is {total} and rows 1 to 6 hold the operation indices saved for
	 * directories 0 to 5. A missing record gives noFavorites; a truncated one throws EOFException.
	 */
	private static int[][] loadFavorites() throws IOException{
		int[][] result;
		byte[] data = loadStore("FAVORITES_DATA");
		result=new int[7][];
		if (data != null) {
			ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
			DataInputStream byteIn = new DataInputStream(byteInput);
			int first=byteIn.readInt();
			result[0]=new int[]{first};
			for(int j=1;j<7;j++){
				int[] temp;
				int y=byteIn.readInt();
				temp=new int[y];
				for(int i=0;i<y;i++){
					 temp[i]=byteIn.readInt();
				}
				result[j]=temp;
			}
		}  else {
			result=noFavorites();
		}
		return result;
	}
	/**
	 * The favorites of an empty record: a total of 0 and no operations in any group.
	 */
	private static int[][] noFavorites(){
		int[][] result=new int[7][0];
		result[0]=new int[1];
		return result;
	}
	/**
	 * Pops the action code pushed for the current action and shows a plain form with title and
	 * message.
	 */
	private void showDialog(String title,String message){
		history.removeElementAt(history.size()-1);
		host.midlet.showScreen(UiFactory.createForm(title,message),UiFactory.createCommands());			
	}
	
	/**
	 * Reports menuState, telling which favorites List is showing.
	 */
	public final int getSelection(){
		return menuState;
	}
	
	public final void refresh() {
		onComplete();
	}

	/**
	 * Parses the XML resource of dataIndex up to the oper at operIndex, fills the repository's
	 * field descriptors and copies the service id, name and provider code here. The parse is
	 * skipped while dataLoaded is set, but the commission settings are read every time.
	 */
	private void loadData(){
		DataRepository repo;
		Integer key=(Integer)history.lastElement();
		// Outside favorites the operation index is the entry setLabels pushed last.
		if(favoritesMode==false){
			operIndex=key.intValue();
		}
		if(!dataLoaded){
			repo=repository;
			
					KXmlParser parser=new KXmlParser();
					InputStreamReader stream=repo.openResource("data"+dataIndex);

				// The loop runs until the end of the document or a failure; the three vectors
				// start empty for this operation.
				repo.loaded=true;
			repo.linkVector=new Vector();
			repo.pathVector=new Vector();
				repo.resultVector=new Vector();

				int dataCounter = 0;
				
				try {
						parser.setInput(stream);
				} catch (XmlPullParserException pe) {
				}
				while (repo.loaded) {
				try {
					repo.tagType = parser.next();
					repo.tagName = parser.getName();
					if (repo.tagType != 1) {
					// Each oper start tag is counted: earlier ones are skipped whole, the wanted
					// one sets the service fields, and the next one stops parsing, so only win
					// elements inside the wanted oper are read.
					if (repo.tagType == 2 && repo.tagName.equals("oper")) {
						if (dataCounter == operIndex) {
								repo.serviceId=Integer.parseInt(parser.getAttributeValue(0));
								repo.serviceName=parser.getAttributeValue(1);
								repo.providerCode=parser.getAttributeValue(2);
								
								// the first data file gets a single amount input field
								if(dataIndex == 0){
								// Descriptor {4,1,1,10,max,-1,0}: an input of kind 4 with caption
								// index 1, required, min 10, the max attribute or 10, no mask and
								// where index 0.
								int[] state2= new int[7];
								state2[0]=4;
								state2[1]=1;
								state2[2]=1;
								state2[3]=10;
								state2[4]=10;																																
								// max is read only from a fourth attribute named max; a
								// non-numeric value falls back to 10.
								if(parser.getAttributeCount()==4){
									try {
												if (3 >= parser.getAttributeCount()) {
													throw new IndexOutOfBoundsException();
												}
												if (parser.getAttributeName(3).equals("max")) {
											state2[4] = Integer.parseInt(parser.getAttributeValue(3),10);
												}
											} catch (NumberFormatException ne) {
										ne.printStackTrace();
											state2[4] = 10;
						}		
					}																
											state2[5]= -1;
									state2[6]=0;
									repo.linkVector.addElement(state2);
									// Leaves the parse loop at once, so no win elements are read
									// for data file 0.
									break;
								}
							} else {
								if (dataCounter > operIndex) {
									break;
								}
								parser.skipSubTree();
							}
							dataCounter++;
							continue;
						}
						// A win element describes one field; its first attribute is the kind, and
						// kinds other than 2, 3 and 4 are passed over.
						if (repo.tagType == 2 && repo.tagName.equals("win")) {
							int type = Integer.parseInt(parser.getAttributeValue(0));
							boolean scanning = true;
							int nameIndex=-1;
							int requiredData= -1;
							int min = -1;
							int max =-1;
							int maskIndex=-1;
							int where=-1;
							int paramIndex=-1;
							switch (type) {
								// Choice: collects name, the param list, mask and where until the
								// closing win tag.
								case 2:
									while (scanning) {
										repo.tagType = parser.next();
										repo.tagName = parser.getName();
										scan: {
											if (repo.tagType==2 && repo.tagName.equals("name")) {
												parser.next();
												nameIndex=Integer.parseInt(parser.getText());
											} else {
												if (repo.tagType == 2 && repo.tagName.equals("param")) {
													// param[0]: shown texts, param[1]: values
													String[][] param = new String[2][Integer.parseInt(parser.getAttributeValue(0))];
													int i=0;
													while (true) {
														repo.tagType = parser.next();
														repo.tagName = parser.getName();
														while (true) {
															if (repo.tagName != null && repo.tagName.equals("param")) {
																// The closing param tag stores the collected pairs
																// in resultVector and records their index.
																paramIndex=repo.resultVector.size();
																repo.resultVector.addElement(param);
																break scan;
															}
															if (repo.tagType != 2 || !repo.tagName.equals("p")) {
																break;
															}
															// Each p element gives the value sent from its first
															// attribute and the shown text from its content.
															param[1][i] = parser.getAttributeValue(0);
															repo.tagType = parser.next();
															repo.tagName = parser.getName();
															param[0][i] = parser.getText();
															i++;
														}
													}
												}
												if (repo.tagType == 2 && repo.tagName.equals("mask")) {
													parser.next();
													String text=parser.getText();
													// A mask of "0" means none (-1); any other text is
													// appended to pathVector and referenced by index.
													if(!text.equals("0")){
														maskIndex=repo.pathVector.size();
														repo.pathVector.addElement(text);
													}else{
														maskIndex=-1;
													}
												} else if (repo.tagType == 2 && repo.tagName.equals("where")) {
													parser.next();
													where=Integer.parseInt(parser.getText());
												}
											}
										}
										// Choice descriptor {2, nameIndex, 0, paramIndex,
										// maskIndex, where}; a choice is never marked required
										// here.
										if (repo.tagType == 3 && repo.tagName.equals("win")) {
											int[] xdata=new int[6];
											xdata[0]=type;
											xdata[1]=nameIndex;
											xdata[2]=0;
											xdata[3]=paramIndex;
											xdata[4]=maskIndex;
											xdata[5]=where;
											repo.linkVector.addElement(xdata);
											scanning=false;
										}
									}
									continue;
								case 3:
								case 4:
									// Inputs collect name, need, min, max, mask and where in any
									// order.
									while (scanning) {
										repo.tagType = parser.next();
										repo.tagName = parser.getName();
										if (repo.tagType==2 && repo.tagName.equals("name")) {
											parser.next();
											nameIndex=Integer.parseInt(parser.getText());
										} else if (repo.tagType==2 && repo.tagName.equals("need")) {
											parser.next();
											requiredData=Integer.parseInt(parser.getText());
										} else if (repo.tagType == 2 && repo.tagName.equals("min")) {
											parser.next();
											min=Integer.parseInt(parser.getText());
										} else if (repo.tagType == 2 && repo.tagName.equals("max")) {
											parser.next();
											max = Integer.parseInt(parser.getText());
										} else if (repo.tagType == 2 && repo.tagName.equals("mask")) {
											parser.next();
											String text=parser.getText();
											if(!text.equals("0")){
											maskIndex=repo.pathVector.size();
											repo.pathVector.addElement(text);
											}else{
												maskIndex=-1;
											}
										} else if (repo.tagType == 2 && repo.tagName.equals("where")) {
											parser.next();
											where=Integer.parseInt(parser.getText());
										}
										if (repo.tagType == 3 && repo.tagName.equals("win")) {
											// Input descriptor {kind, nameIndex, need, min, max,
											// maskIndex, where}; elements not present stay -1.
											int[] xdata=new int[7];
											xdata[0]=type;
											xdata[1]=nameIndex;
											xdata[2]=requiredData;
											xdata[3]=min;
											xdata[4]=max;
											xdata[5]=maskIndex;
											xdata[6]=where;
											repo.linkVector.addElement(xdata);
											scanning=false;
										}
									}
									continue;
								default:
									continue;
							}
						}
						continue;
					}
					// Event 1 is END_DOCUMENT; parse and read failures also leave the loop through
					// the break below.
					repo.loaded = false;
				} catch (XmlPullParserException e) {				
				} catch (IOException e) {
				}
				break;
				}
				DataRepository.close(stream);

						// The service found in the file replaces the current one, and
						// sessionSettings is dropped so the reads below use the new service id.
						serviceName=repository.serviceName;
						serviceId=repository.serviceId;
						providerCode=repository.providerCode;
						sessionSettings=null;
		}
			dataLoaded=true;
			
		// Each commission setting falls back to "0.00", and rate to 0.
		amountText=getSetting("dk");
		if(amountText==null){
			amountText="0.00";
		}
		minAmount=getSetting("dkmn");
		if(minAmount==null){
			minAmount="0.00";
		}
		minAmountV=getSetting("dkmnv");
		if(minAmountV==null){
			minAmountV="0.00";
		}
		maxAmount=getSetting("dkmx");
		if(maxAmount==null){
			maxAmount="0.00";
		}
		maxAmountV=getSetting("dkmxv");
		if(maxAmountV==null){
			maxAmountV="0.00";
		}			
		cards=getSetting("cards");	
		rate = getIntSetting("re");
		System.gc();
	}
	
	/**
	 * Maps the flat favorites index on top of history to a directory (row i-1) and an operation
	 * index. The history top is replaced with STATE_LOAD_PAYFORM, so the pay form is what back
	 * returns to.
	 */
	private void prepareData(){
		// Walks the favorites groups in order, counting entries, until the count reaches the
		// picked index: with row 1 {5,7}, row 2 empty and row 3 {2}, pick 2 gives dataIndex 2 and
		// operIndex 2.
		if(favoritesMode&&!dataLoaded){			
		int[][] favorites = null;
		try{
			favorites = loadFavorites();
			}
			catch(Exception e){
						e.printStackTrace();
			}
			int item = ((Integer)history.lastElement()).intValue();
			history.removeElementAt(history.size()-1);			
			history.addElement(new Integer(STATE_LOAD_PAYFORM));
			boolean found=false;
			int position=0;
			for(int i=1; i< favorites.length; i++){
				for(int j=0; j<favorites[i].length;j++){
					if(position==item){
						 dataIndex=i-1;
							 operIndex=favorites[i][j];
							 found=true;
							 break;
					}
					position++;
				}
				if(found){
					return;
				}
			}
		}
	}	
	
	
}
