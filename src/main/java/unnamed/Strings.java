/*
 * Holds the screen texts as constants, plus a few methods that derive text: the currency methods
 * chain into one another, and codeOf turns a stored history number into an int. A language code
 * can come from setLanguage or from the Lang property through init, but every text here is a fixed
 * Russian literal that does not change with it. The static final int and String fields are
 * compile-time constants, so other classes get copies of their values when they are compiled. A
 * change here takes effect in those classes only after they are rebuilt.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Every text the screens show, in Russian. Each text says what its screen does with it; names
 * that read otherwise are explained next to the text.
 */
public final class Strings {

	/** Language code from the Lang property. */
	private static String language = null;

	/** Product code of this build; 1000 offers screen 46 on the key screen. */
	public static final int productCode = 1000;
	/** Product code whose car keys pay in limited mode (fixed commission). */
	public static final int limitedModeKey = productCode;
	/** Product code whose car keys get the deposit and withdrawal history entries. */
	public static final int keyCardFeature = productCode;

	/**
	 * A value set here before init stays in place, because init reads the Lang property only while
	 * language is null or empty. Passing null or an empty string lets a later init call replace
	 * it.
	 */
	public static void setLanguage(String lang) {
		language = lang;
	}

	/** Takes the language from the MIDlet's Lang property when none was set. */
	public static void init(MIDlet midlet) {
		// Once setLanguage has stored a non-empty code, the property is never read. With no
		// earlier call, language becomes whatever getAppProperty returns, which may be null, and
		// then a later init call tries again.
		if (language == null || language.length() == 0) {
			language = midlet.getAppProperty("Lang");
		}
	}

	/** Currency after limits and fees. */
	public static String currency() {
		// currencyName and majorUnit both return this value. Editing this one literal changes the
		// limit, receipt and input-field units together, and the label from buildLabel along with
		// them.
		return "руб.";
	}

	/** Currency after the total in a receipt. */
	public static String currencyName() {
		return currency();
	}

	/** Unit of the whole-amount input fields. */
	public static String majorUnit() {
		return currency();
	}

	/** Caption of the input field for the minor unit. */
	public static String minorUnitLabel() {
		// Unlike the major unit, this text has no other method delegating to it; buildLabel is its
		// only caller in this class.
		return "коп.";
	}

	/** The amount format the settings question asks about, e.g. "руб. и коп.". */
	public static String buildLabel() {
		// The label is built from the two unit methods rather than written as a literal, so it
		// follows any change to them. The joining word carries its own spaces on both sides.
		return majorUnit() + " и " + minorUnitLabel();
	}

	/**
	 * Service code of a stored history number: the number itself when it is a (signed) decimal,
	 * otherwise -1.
	 */
	public static int codeOf(String entry) {
		// A null entry gives -1 before any parsing is tried.
		if (entry == null) {
			return -1;
		}
		// Trimming lets padded entries parse: " 42 " gives 42 and "-7" gives -7. Anything parseInt
		// rejects, such as "*100#" or "99999999999" (past the int range), falls into the catch and
		// gives -1, the same result as a stored "-1".
		try {
			return Integer.parseInt(entry.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// line ends
	public static final String newline = "\n";
	/**
	 * newline, lineBreak, lineEnd and separator all hold the same line feed. They are separate
	 * constants, so editing one leaves the code that uses the others unchanged.
	 */
	public static final String lineBreak = "\n";
	public static final String lineEnd = "\n";
	public static final String separator = "\n";
	/**
	 * A colon followed by a space, to sit between two texts.
	 */
	public static final String errorSeparator = ": ";

	// general
	public static final String ok = "OK";
	/**
	 * The three OK labels share one text. HistoryTest dismisses every result screen by choosing
	 * ok.
	 */
	public static final String okLabel = "OK";
	public static final String selectLabel = "OK";
	public static final String back = "Назад";
	public static final String backLabel = "Назад";
	public static final String yes = "Продолжить";
	/** SettingsScreen: the entry that clears the history after the question. */
	public static final String no = "Нет";
	public static final String confirm = "Подтвердить";
	/** PaymentScreen confirmation: queues the payment into the history unsent. */
	public static final String deferAction = "Отложить";
	public static final String save = "Сохранить";
	public static final String loading = "Загрузка...";
	public static final String exitCommand = "Выход";
	public static final String openCommand = "Открыть";
	public static final String primaryCommand = "Выбрать";
	public static final String secondaryCommand = "Изменить";
	public static final String cmdInfo = "Инфо";
	/** SettingsScreen: answer 0, amounts are typed in major and minor units. */
	public static final String cmdSelect = "Да";
	/** SettingsScreen: answer 1, amounts are typed in major units only. */
	public static final String cmdHelp = "Нет";

	// the whole history; RecordCache periods
	public static final String dateKey = "Все";
	/**
	 * historyFilter and emptyLabel are defined as dateKey, so all three always carry the same text
	 * and change together.
	 */
	public static final String historyFilter = dateKey;
	public static final String emptyLabel = dateKey;
	/**
	 * HistoryTest passes periodToday and periodSingleDay directly to RecordCache.listEntries as
	 * the period argument. With two payments made that day, both periods list the same two
	 * entries.
	 */
	public static final String periodToday = "Сегодня";
	public static final String periodYesterday = "Вчера";
	public static final String periodSingleDay = "За день";

	// recent numbers (lastMIDlet)
	public static final String recentNumbersTitle = "Последние номера";
	/**
	 * Shown in place of the list when no recent numbers are stored.
	 */
	public static final String emptyListText = "Нет сохранённых номеров";

	// key screen and menu (MenuModel)
	public static final String keyPrompt = "Пароль ключа:";
	/** Opens screen 44, the key setup. */
	public static final String firstChoiceLabel = "Настройка ключей";
	/** Opens screen 46, about the program. */
	public static final String secondChoiceLabel = "О программе";
	public static final String exitLabel = "Выход";
	public static final String keyRejectedText = "Неверный пароль ключа";
	/**
	 * Ends with a colon and a space, so a detail can follow it directly.
	 */
	public static final String screenErrorText = "Ошибка загрузки экрана: ";

	// input checks (TextUtil, TransactionForm)
	public static final String requiredMessage = "Нет значения";
	public static final String minLengthMessage = "Минимальная длина";
	/**
	 * Padded with spaces on both sides, so it can sit between a message and a field name without
	 * any other separator.
	 */
	public static final String fieldPrefix = " для поля ";
	public static final String invalidFieldPrefix = "Неверно заполнено поле: ";
	/**
	 * invalidFieldPrefix and minLengthPrefix end in a colon and a space, ready for the field name
	 * or length that follows.
	 */
	public static final String minLengthPrefix = "Минимальная длина: ";

	// payment form (TransactionForm)
	public static final String amountTitle = "Сумма";
	/**
	 * The same total text appears again as amountAllLabel and labelAmountAll. These are separate
	 * literals, so editing one does not change the others.
	 */
	public static final String totalAmountLabel = "Сумма с комиссией";
	/**
	 * labelAmount holds this same text, and HistoryTest reads it in the entry details as "К
	 * зачислению: 25.50".
	 */
	public static final String amountLabel = "К зачислению";
	public static final String commentLabel = "Комментарий";
	/** Checks the form and shows the confirmation. */
	public static final String primaryAction = "Оплатить";
	/** Clears the form. */
	public static final String secondaryAction = "Очистить форму";
	/** Opens the service settings. */
	public static final String extraAction = "Настройки";
	public static final String closingAction = "Назад";

	// payments (PaymentScreen)
	public static final String providersTitle = "Выберите раздел";
	public static final String operatorsTitle = "Выберите услугу";
	public static final String favorites = "Избранное";
	public static final String favoritesEdit = "Изменить избранное";
	/** Last two entries of the favourites list: edit the favourites, back. */
	public static final String extraOperationFirst = "Изменить избранное";
	public static final String extraOperationSecond = "Назад";
	public static final String pay = "Оплатить";
	public static final String settings = "Настройки";
	/** Shows the provider, server and address of the service. */
	public static final String testReport = "Параметры связи";
	public static final String testReportTitle = "Параметры";
	public static final String providerLabel = "Провайдер";
	public static final String serverLabel = "Сервер";
	public static final String urlLabel = "Адрес";
	public static final String rateSetup = "Комиссия";
	public static final String passwordTitle = "Пароль администратора";
	public static final String passwordLabel = "Пароль:";
	public static final String wrongPassword = "Неверный пароль";
	public static final String rateTitle = "Комиссия";
	public static final String commission = "Размер комиссии:";
	public static final String rateType = "Тип комиссии:";
	public static final String rateModeFixed = "Фиксированная";
	public static final String rateModePercentOf = "Процент от суммы";
	public static final String rateModePercentOver = "Процент сверх суммы";
	public static final String minAmountLabel = "Мин. сумма:";
	public static final String maxAmountLabel = "Макс. сумма:";
	public static final String feeLabel = "Комиссия ";
	public static final String settingsSaved = "Настройки сохранены";
	public static final String confirmTitle = "Подтвердите платёж:";
	public static final String amountAllLabel = "Сумма с комиссией";
	public static final String percentLabel = "Комиссия";
	public static final String formClosed = "Форма очищена";
	public static final String missingField = "Не заполнено поле";
	public static final String or = "или";
	public static final String limitError = "Недопустимая сумма";
	/**
	 * limitExceeded, mustBe and limitValue are lower-case fragments with no surrounding spaces.
	 */
	public static final String limitExceeded = "вне лимита";
	public static final String mustBe = "не может быть меньше";
	public static final String limitValue = "равна комиссии";
	public static final String negativeAmount = "Отрицательная сумма";
	public static final String calcError = "Ошибка расчёта суммы";
	/**
	 * HistoryTest expects a stage name followed by " OK" when that stage succeeds: statusStage
	 * plus " OK" after a status query, and payStage plus " OK" after a deferred payment is sent.
	 */
	public static final String checkStage = "Проверка платежа";
	public static final String payStage = "Проведение платежа";
	public static final String statusStage = "Запрос статуса";
	public static final String paymentDone = "Платёж проведён";
	public static final String serverBusy = "сервер занят, повторите позже";
	/**
	 * pagePayment, errorLabel, resultLabel and badResponse each begin with " - ", so they read as
	 * tails after another text on the same line.
	 */
	public static final String pagePayment = " - оплата на странице провайдера";
	public static final String errorLabel = " - ошибка";
	public static final String resultLabel = " - результат";
	public static final String badResponse = " - неверный ответ сервера";
	public static final String responseError = "Ошибка разбора ответа";
	public static final String outOfMemory = "Недостаточно памяти";
	public static final String ioError = "Ошибка ввода-вывода";
	/**
	 * Lower case. HistoryTest waits for it after choosing deferAction, and the new entry then
	 * shows txtStatus1002.
	 */
	public static final String paymentQueued = "платёж отложен";
	public static final String paymentQueueFailed = "Не удалось отложить платёж";
	/** With paymentLabel: opens the receipt to send by e-mail. */
	public static final String retry = "Отправить";
	public static final String paymentLabel = "квитанцию";
	public static final String pinSerial = "Серия";
	public static final String pinValue = "PIN";
	public static final String pinEndDate = "Действует до";

	// payment worker
	public static final String errNoListener = "Нет получателя результата";
	public static final String errNoSessionData = "Нет данных платежа";
	public static final String errBadSessionData = "Неверные данные платежа";
	/**
	 * Same text as errorNoSession in the history block, as a separate literal.
	 */
	public static final String errNoKeyCard = "Ключ не загружен";

	// history (HistoryScreen)
	public static final String statusNone = "История";
	public static final String labelSuffix = "все";
	/** Opens the balance. */
	public static final String labelTop = "Баланс";
	/**
	 * HistoryTest opens this entry to get a list whose rows are, in order: labelSummary,
	 * labelHistory, one row per entry, and a final back row. Two payments make five rows; no
	 * entries leave three.
	 */
	public static final String labelAll = "Все платежи";
	public static final String labelDeposits = "Пополнения";
	public static final String labelWithdrawals = "Списания";
	/** Opens the deletion of the history. */
	public static final String labelOther = "Удалить историю";
	public static final String labelBack = "Назад";
	/** Requests the balance. */
	public static final String labelPrompt = "Запросить баланс";
	/** Clears the balances shown; confirms the deletion of the history. */
	public static final String labelDone = "Очистить";
	/**
	 * After a request, HistoryTest waits for statusPrefix followed by a colon. Each further
	 * request adds another balance line, so two requests show the balance twice until labelDone
	 * resets the screen to statusDefault.
	 */
	public static final String statusPrefix = "Баланс";
	public static final String statusDefault = "Баланс не запрошен";
	public static final String msgSending = "Запрос баланса...";
	/** Shown while the history loads. */
	public static final String msgConfirmClear = "Загрузка истории...";
	public static final String msgDone = "Готово";
	/**
	 * errorNoStore and errorGeneric repeat the texts of noStorage and storageError in the settings
	 * block, as separate literals.
	 */
	public static final String errorNoStore = "История не найдена";
	public static final String errorGeneric = "Ошибка удаления истории";
	public static final String errorNoSession = "Ключ не загружен";
	public static final String errorPrefix = "Ошибка";
	public static final String errorSendPrefix = "Ошибка отправки:";
	public static final String titleHistory = "История";
	/**
	 * Choosing this row shows labelRowTotal over the rows labelRowA to labelRowD, followed by
	 * labelCount.
	 */
	public static final String labelSummary = "Итоги";
	/** Opens the selection of entries to delete. */
	public static final String labelHistory = "Выбрать для удаления";
	public static final String labelEmpty = "записей нет";
	/**
	 * On an entry's details screen it deletes that entry; on the selection form it deletes every
	 * checked entry. HistoryTest shows that both removals survive closing and reopening the
	 * stores.
	 */
	public static final String labelRemove = "Удалить";
	/** Sends the saved payment again. */
	public static final String labelView = "Повторить платёж";
	/** Opens the receipt to send. */
	public static final String labelEdit = "Квитанция";
	/** Queries the payment's status. */
	public static final String labelConfirm = "Проверить статус";
	public static final String labelCancel = "Отмена";
	/**
	 * The leading spaces line up the headings over the numbers that follow each row label. In
	 * HistoryTest, two payments of 100 and 25.50 give the labelRowA row "Проведено    2    125.50
	 * 125.50": the count, then the two amounts.
	 */
	public static final String labelRowTotal = "           Кол.  Сумма  Зачисл.";
	/**
	 * Each row label ends in a space that separates it from the first number.
	 */
	public static final String labelRowA = "Проведено ";
	public static final String labelRowB = "Не завершено ";
	public static final String labelRowC = "Прочие ";
	public static final String labelRowD = "Не отправлено ";
	/**
	 * HistoryTest expects the count after this label, padded with spaces, as "Всего записей
	 * 2".
	 */
	public static final String labelCount = "Всего записей";
	public static final String labelItems = "Ждут оплаты";
	public static final String labelDirect = "На странице ";

	// history entries (HistoryRecord)
	public static final String[] typeNames = { "Платёж", "Платёж на странице", "Отложенный платёж" };
	public static final String labelError = "Ошибка";
	public static final String labelCode = "Услуга";
	public static final String labelTransType = "Тип операции";
	public static final String labelType = "Вид:";
	public static final String labelDate = "Дата";
	public static final String labelTimestamp = "Изменено";
	/**
	 * Detail rows join a label and its value with a colon and a space, as HistoryTest sees in
	 * "Номер: 9167654321". The receipt opened in MessageForm shows the same row.
	 */
	public static final String labelNumber = "Номер";
	public static final String labelNumberShort = "Тел.";
	public static final String labelAccount = "Счёт";
	public static final String labelAccountName = "Лицевой счёт";
	public static final String labelAmountAll = "Сумма с комиссией";
	public static final String labelAmount = "К зачислению";
	public static final String labelComment = "Комментарий";
	public static final String labelStatus = "Статус";
	public static final String labelSession = "Сессия";
	public static final String labelTerminal = "Терминал";
	public static final String labelTrace = "Номер операции";
	public static final String labelTransId = "Транзакция";
	public static final String labelDocNum = "Документ";
	public static final String labelReceiptDate = "Дата";
	public static final String labelTime = "Время";
	public static final String labelInfo = "Информация";
	public static final String labelOperation = "Операция";
	public static final String unknownStatus = "Неизвестный статус";
	/**
	 * txtStatus36 and txtStatus1002 carry the same text, so those two cases look alike on screen.
	 * HistoryTest sees txtStatus1002 on a deferred payment and txtStatus100 once it has been sent.
	 */
	public static final String txtStatus0 = "Создан";
	public static final String txtStatus24 = "В обработке";
	public static final String txtStatus26 = "Результат неизвестен";
	public static final String txtStatus30 = "Отклонён";
	public static final String txtStatus36 = "Отложен";
	public static final String txtStatus100 = "Проведён";
	public static final String txtStatus101 = "Ждёт оплаты на странице";
	public static final String txtStatus202 = "Ошибка связи";
	public static final String txtStatus1000 = "Отправлен на оплату";
	public static final String txtStatus1001 = "Отправлен на проверку";
	public static final String txtStatus1002 = "Отложен";
	public static final String txtStatus1003 = "Запрошен статус";
	public static final String txtStatus3000 = "Удалён";

	// gateway error codes (SessionManager.describeError)
	public static final String genericErrorText = "Ошибка";
	/**
	 * HistoryTest gets errorText6 when the gateway lacks the signer's key, and errorText11 when
	 * asking the status of a payment the gateway has not received. The numbers in the names skip
	 * values, and only the listed numbers have texts here.
	 */
	public static final String errorText1 = "Сессия с таким номером уже существует";
	public static final String errorText2 = "Неверный код дилера";
	public static final String errorText3 = "Неверный код точки приёма";
	public static final String errorText4 = "Неверный код оператора";
	public static final String errorText5 = "Неверный формат номера сессии";
	public static final String errorText6 = "Неверная подпись запроса";
	public static final String errorText7 = "Неверная сумма платежа";
	public static final String errorText8 = "Неверный формат номера телефона";
	public static final String errorText9 = "Неверный формат номера счёта";
	public static final String errorText10 = "Неверный формат запроса";
	public static final String errorText11 = "Сессия с таким номером не найдена";
	public static final String errorText12 = "Запрос отправлен с неизвестного адреса";
	public static final String errorText13 = "Точка приёма заблокирована";
	public static final String errorText15 = "Платежи этому оператору не принимаются";
	public static final String errorText21 = "Недостаточно средств на счёте";
	public static final String errorText22 = "Платёж не принят: ошибка перевода средств";
	public static final String errorText23 = "Неверный номер телефона или счёта";
	public static final String errorText24 = "Ошибка связи с сервером оператора";
	public static final String errorText25 = "Приём платежей этого вида приостановлен";
	public static final String errorText26 = "Платежи дилера временно заблокированы";
	public static final String errorText30 = "Общая ошибка системы";
	public static final String errorText32 = "Повторный платёж: такой платёж уже был";
	public static final String errorText45 = "Нет лицензии на приём платежей";
	public static final String errorText50 = "Проведение платежей временно невозможно";
	public static final String errorText53 = "Сумма меньше допустимой";
	public static final String errorText54 = "Сумма больше допустимой";

	// key setup (SetupWizard)
	public static final String setupTitle = "Ключи";
	public static final String getKeyCard = "Запрос карточки";
	public static final String generateKeys = "Генерация ключей";
	public static final String uploadKey = "Регистрация ключа";
	public static final String uploadTitle = "Регистрация ключа на сервере";
	public static final String showKey = "Показать ключ";
	/**
	 * HistoryTest resets the keys by choosing reset, then confirm, then ok, after which the key
	 * prompt returns.
	 */
	public static final String reset = "Сбросить ключи";
	public static final String resetDone = "Ключи сброшены";
	public static final String resetFailed = "Ошибка сброса ключей";
	/** Opens the key registration after the generation. */
	public static final String proceed = "Далее";
	/**
	 * finished and failed are lower-case words with no leading space.
	 */
	public static final String finished = "завершён";
	public static final String failed = "с ошибкой";
	public static final String generationResult = "Генерация ключей завершена";
	public static final String generationError = "Ошибка генерации: нет карточки";
	public static final String uploadResult = "Регистрация ключа завершена";
	public static final String userNameLabel = "Логин:";
	public static final String passphraseLabel = "Пароль ключа:";
	public static final String repeatLabel = "Повторите пароль:";
	public static final String passphraseMismatch = "Пароли не совпадают";
	/**
	 * noKeyCard and generationError both point back to the card request, which the wizard lists
	 * first as getKeyCard.
	 */
	public static final String noKeyCard = "Нет карточки: сначала выполните запрос карточки";
	public static final String noPrivateKey = "Личный ключ не найден.";
	public static final String noPrivateKeyHint = "Сначала выполните генерацию ключей";
	public static final String noPublicKey = "Нет ключа для регистрации.";
	public static final String noPublicKeyHint = "Сначала выполните генерацию ключей";
	public static final String privateKeyTitle = "Личный ключ";
	public static final String userIdLabel = "Пользователь";
	public static final String userKeyLabel = "Ключ пользователя";
	public static final String sdLabel = "Дилер";
	public static final String apLabel = "Точка приёма";
	public static final String opLabel = "Оператор";
	public static final String keyCardName = "Карточка";
	public static final String sdName = "Код дилера";
	public static final String apName = "Код точки приёма";
	public static final String opName = "Код оператора";
	public static final String missingSuffix = "отсутствует";
	public static final String emptyAnswer = "Пустой ответ";
	public static final String unexpectedAnswer = "Неожиданный ответ сервера";
	public static final String invalidAnswer = "Неверный ответ сервера";

	// settings (SettingsScreen)
	public static final String menuTitle = "Настройки";
	public static final String settingsPrefix = "Вводить сумму в ";
	/** Asks whether to clear the history. */
	public static final String infoTitle = "Очистить историю";
	/** Saves the choice above. */
	public static final String memoryTitle = "Сохранить";
	public static final String noStorage = "История не найдена";
	public static final String storageError = "Ошибка удаления истории";
	/**
	 * Same texts as in the history block: noStorage, storageError and this result word sit apart
	 * from errorNoStore and errorGeneric.
	 */
	public static final String storageCleared = "История очищена";

	// messages (MessageForm)
	public static final String sending = "Отправка сообщения";
	/**
	 * textTitle captions the e-mail address field, and nameLabel captions the message text.
	 */
	public static final String textTitle = "Адрес e-mail:";
	public static final String nameLabel = "Текст:";
	/** Opens the list of recipients. */
	public static final String sendAction = "Адресаты";
	/** Sends the message. */
	public static final String editAction = "Отправить";
	public static final String sentPrefix = "Отправлено";
	public static final String failedMessage = "Сообщение не принято";
	/**
	 * Same text as errorSendPrefix in the history block, as a separate literal.
	 */
	public static final String sendErrorPrefix = "Ошибка отправки:";
}
