/*
 * Builds the arrays a screen view reads through the DataView getters: labels, values and actions
 * per row, plus stateCodes for the choice row, loading each screen's items with ScreenDataParser
 * and switching screens on the command arrays passed to setLabels. Without key data in
 * SessionManager's key card, only screens 44, 46, -10 and 555 load, and any other request shows
 * key entry instead. A Vector stack counts forward moves: back pops it and reloads the code held
 * in state, and an empty stack returns to screen 0. Input from the last forward move is kept in
 * lastArgs so that reloading the same screen shows it again.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Модель для отображения главного меню.
 */
public final class MenuModel implements DataView {
	/**
	 * Used to exit the MIDlet, read the MIDlet-Version property and redraw after refresh.
	 */
	private ScreenController owner;
	/**
	 * Set to the parser's baseUrl when it has one; applyState then returns and keeps the previous
	 * screen's arrays.
	 */
	String message = null;

	/**
	 * Код текущего экрана; -10 — экран ввода ключа.
	 */
	private int state;
	
	/**
	 * Requested screen code; 42 and 10000 get special handling in setLabels, and values of 9999 or
	 * more stop further loads in applyState.
	 */
	private int currentState;

	/**
	 * Стек работы с экранами. Используется для корректной обработки команды
	 * "назад"
	 */
	private Vector stack = new Vector();

	/**
	 * Builds screen 0, or the key-entry screen when there is no key data.
	 */
	MenuModel(ScreenController controller) {
		owner = controller;
		currentState = 0;
		applyState(0);
	}

	/**
	 * Первое запомненное значение для экрана 42
	 */
	private int pageSize = 4;

	/**
	 * Второе запомненное значение для экрана 42
	 */
	private int selectedIndex = 0;

	/** Данные отображаемого экрана */
	private String[][] labels;
	private String[][] values;
	/**
	 * Targets of the choice row, indexed by the selection in setLabels: -10 exits, 999 goes back,
	 * a negative code -n loads screen n and remembers the input, and any other code loads that
	 * screen.
	 */
	private int[] stateCodes;
	private int[][] actions;
	/**
	 * Command array of the last remembered move; args[i + 1] holds row i's input.
	 */
	private String[] lastArgs = null;
	/** The screen lastArgs were entered on. */
	private int argsState;

	/**
	 * Checks key data first, then handles 555, then parses the requested screen and fills one row
	 * per parsed item.
	 */
	private void applyState(int newState) {
		
		try {
			// проверка ключа
			KeyRing keyboard;
			// A null key card leaves key null; a null SessionManager.instance throws
			// NullPointerException, which the catch below handles.
			byte[] key = (keyboard= SessionManager.instance.keyCard) != null ? keyboard
					.getKeyData() : null;

			if (key == null && newState != 44 && newState != 46
					&& newState != -10 && newState != 555 ) 	
			{
				state = -10;

				// Product 1000 gets a third choice leading to screen 46.
				if (Strings.productCode == 1000) {
					labels = new String[][] { { Strings.keyPrompt, "" }, { " " } };
					values = new String[][] { { "" },
							{ Strings.firstChoiceLabel, Strings.secondChoiceLabel, Strings.exitLabel } };
					stateCodes = new int[] { 44, 46,-10 };
					actions = new int[][] { { 3, 24, 4 },
							{ 1 } };
				} else {
					labels = new String[][] { { Strings.keyPrompt, "" },
							{ " " } };
					values = new String[][] { { "" },
							{ Strings.firstChoiceLabel, Strings.exitLabel } };
					stateCodes = new int[] { 44,  -10 };
					actions = new int[][] { { 3, 24, 4 },
							{ 1 } };
				}
				return;
			}
		} catch(NullPointerException e)
		{
			Throwable e1 = e;
			
			Dialogs.showMessage(e.toString(), this);
			
			
			new StringBuffer("S0804:").append(e1.getMessage());
			Dialogs.reset();
			return;
		}

		// Screen 555 shows the rejected-key text with a single back entry (999).
		if(newState == 555 )
		{
			state = 0;
			labels = new String[][] { { Strings.keyRejectedText }
				};
			values = new String[][] { { Strings.backLabel },};
			stateCodes = new int[] { 999
					};
			actions = new int[][] { { 1 }, };
			return;
		}

		// Экраны с кодом 9999 и выше повторно не загружаются
		if (currentState >= 9999)
			return;

		// загрузка нового экрана
		boolean	noKeyCard = SessionManager.instance!=null && SessionManager.instance.keyCard != null ? SessionManager.instance.keyCard.isCarKey(Strings.productCode) : false;
		
		
		// Receives keyCard.isCarKey(productCode), or false when there is no card.
		ScreenDataParser parser = new ScreenDataParser(noKeyCard);

		int error;

		error = parser.loadScreen(newState);

		System.gc();
		
		// A finished scan gives -100. Any other load code, or a scan that did not find the screen,
		// puts up an error text with the code, screen index and last tag, plus a back entry 999.
		if (error != -100 || parser.itemTypes == null)
		{
			state = 0;
			labels = new String[][] { { Strings.screenErrorText + error
					+ " " + parser.screenIndex + " "
					+ parser.lastTag } };
			values = new String[][] { { Strings.backLabel } };
			actions = new int[][] { { 1 } };
			stateCodes = new int[] { 999 };
			return;
		}

		// This must be computed before state is overwritten. Reloading the same screen restores
		// the earlier input from lastArgs, when they were remembered on that screen.
		boolean fromBack = state == newState && lastArgs != null && argsState == newState;

		// After a good load, state holds the parser's elementCount; back commands reload this
		// value.
		state = parser.elementCount;

		// разбор и отображение экрана
		int[] itemTypes;

		if ((itemTypes = parser.itemTypes) != null) {
			
			int[][] indices = parser.itemValues;
			String[][] ttl = parser.itemTexts;
			String[][] cmds;
			
			// A single option label starting with the fixed prefix is rewritten to that prefix
			// plus the MIDlet-Version property.
			if ((cmds = parser.optionLabels) != null
					&& cmds.length == 1 && cmds[0] != null
					&& cmds[0].length == 1 && cmds[0][0] != null
					&& cmds[0][0].startsWith("Acme Pay")) {
				StringBuffer nameBuffer = new StringBuffer(
						"Acme Pay ");

				String version = owner.midlet.getAppProperty("MIDlet-Version");

				nameBuffer.append(version);

				cmds[0][0] = nameBuffer.toString();
			}

			// Построить видимый экран

			String parameter;
			if ((parameter = parser.baseUrl) != null) {
					message = parameter;
					return;
			}

			actions = new int[itemTypes.length][];
			values = new String[itemTypes.length][];
			labels = new String[itemTypes.length][];

			for (int i = 0; i < itemTypes.length; i++) {
				switch (itemTypes[i]) {

				// Choice row: its codes become stateCodes, so when there are several type-1 rows,
				// the last one is used.
				case 1: {
					actions[i] = new int[] { 1 };
					values[i] = ttl[i];

					stateCodes = indices[i];
					labels[i] = cmds[i];

					break;
				}
				case 2: {
					if (indices[i][0] < 0) {
						// Writes the default back into the parser's array, so it replaces only
						// negative preset values.
						indices[i][0] = defaultFieldValue(currentState, i);
					}

					// On reload of the same screen the remembered text is parsed as an int, e.g.
					// "7" gives 7.
					int value = fromBack ? Integer.parseInt(lastArgs[i + 1]) : indices[i][0];
					actions[i] = new int[] { itemTypes[i], value };
					
					values[i] = ttl[i];

					labels[i] = cmds[i];

					break;
				}
				// Text rows keep two parser numbers; the text is the remembered input on reload.
				case 3:
				case 4: {
					actions[i] = new int[] { itemTypes[i], indices[i][0],
							indices[i][1] };
					if (!fromBack) {
						values[i] = ttl[i];
					} else {
						values[i] = new String[] { lastArgs[i + 1] };
					}

					labels[i] = cmds[i];

					break;
				}
				}
			}
		}
		
	}
		
	/**
	 * args[0] "1" is a selection and "2" is back; for a selection, idx is read from the input of
	 * the first type-1 row.
	 */
	public final void setLabels(String[] args) 
	{
		// выполняем действие в зависимости от его типа
		if (args[0].equals("1")) {
			int idx = 0;

			for (int i = 0; i < actions.length; i++) {
				if (actions[i][0] == 1) {
					
					idx = Integer.parseInt(args[i + 1]);
					break;
				}
			}

			// The ternary keeps 999999 from being used as an index into stateCodes.
			if (idx != 999999 ? stateCodes[idx] == -10 : false) {
				
				owner.midlet.exit();
			  return;
				
			    }
			else if (idx == 999999) {

				// With idx 999999 the first row's input is the key; it is accepted at 6 to 24
				// characters after trimming.
				String key = args[1];

					if (key != null) {
						boolean released = false;

						key = key.trim();

						if (key.length() >= 6 && key.length() <= 24) {
                            // With no card, the key loads one; with a card, its hash must match
                            // the 16 bytes of key data.
                            if (SessionManager.instance.keyCard == null) {
                            	released = SessionManager.instance.loadKeyCard(key);
							} else {
								byte[] hash = KeyRing.hashName(key);
								byte[] blank;

								if ((blank = SessionManager.instance.keyCard
										.getKeyData()) != null
										&& blank.length >= 2
										&& blank.length == 16) {
									release:
									{
										for (int i = 0; i < blank.length; i++) {
											if (blank[i] != hash[i]) {
												released = false;

												break release;
											}
										}

										released = true;
									}
								}
							}
						}

						if (released) {
							stack = new Vector();
							applyState(0);
							return;
						}
					}

					// On rejection, pushing an entry lets back from screen 555 pop it.
					Integer loadedCodes = new Integer(0);

					stack.addElement(loadedCodes);

					applyState(555);
				

			} else if (stateCodes[idx] == 999 ) {

				if (stack.size() > 0) {
					stack.removeElementAt(stack.size() - 1);
					currentState = state;
					applyState(state);
					return;
				} else {
					currentState = 0;
					state = 0;
					applyState(0);
				}

			} else if (stateCodes[idx] < 0) {
				// Example: stateCodes[idx] = -42 pushes idx, stores args and loads screen 42;
				// leaving screen 42 saves its first two fields for defaultFieldValue.
				stack.addElement(new Integer(idx));

				lastArgs = args;
				argsState = currentState;
				
				switch (currentState) {
				case 42:
					pageSize = Integer.parseInt(args[1]);
					selectedIndex = Integer.parseInt(args[2]);
					break;
				}

				currentState = -stateCodes[idx];
				applyState(-stateCodes[idx]);
				return;
			} else {
				// Reselecting the current screen reloads it without growing the stack.
				if (stateCodes[idx] != currentState) {
					
					if (currentState == 10000) {
						lastArgs = args;
						argsState = currentState;
					}

					stack.addElement(new Integer(idx));
				}

				currentState = stateCodes[idx];
				applyState(stateCodes[idx]);
				return;
			}
		} else if (args[0].equals("2")) {
			// Back on the key screen exits; with an empty stack it goes to screen 0 with state
			// -10.
			if (state == -10) {
				
				owner.midlet.exit();
			    return;
			}
			else if (stack.size() > 0) {
				stack.removeElementAt(stack.size() - 1);
				currentState = state;
				applyState(state);
				return;
			} 
			else  {
				currentState = 0;
				state = -10;
				applyState(0);
			}
		}
	}

	/**
	 * Возвращает набор заголовков для отображения
	 * 
	 * @return заголовки
	 */
	public final String[][] getItems() {
		return labels;
	};

	public final String[][] getDetails() {
		return values;
	}

	public final int[][] getCounts() {
		return actions;
	}

	public final void setIndices(int[] indices) {
	}

	public final void setItems(String[][] items) {
		labels = items;
	}

	public final void setDetails(String[][] items) {
		values = items;
	}

	public final void setCounts(int[][] items) {
		actions = items;
	}

	public final void setCommand(Command command) {
	}

	public final int getSelection() {
		return -1;
	}

	/**
	 * Works as a back command followed by a redraw.
	 */
	public final void refresh() {
		String[] args = { "2" };
		setLabels(args);

		owner.refreshScreen(this);
	}

	// значение поля экрана, для которого сервер не передал значение
	private int defaultFieldValue(int screenState, int index) {
		int value = 0;

		switch (screenState) {
		case 42:
			if (index == 0) {
				value = pageSize;
				break;
			}
			if (index == 1) {
				value = selectedIndex;
			}
			break;
		}

		return value;
	}

}
