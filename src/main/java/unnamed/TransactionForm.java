/*
 * Describes a form of amount, comment and action fields and turns the user's answers into keyed
 * values. The constructor picks a layout from confirmationNeeded and balanceAvailable and puts the
 * caller's fields in front of it. The type, label, default, key, mask and required arrays are
 * parallel by field index. applyInput writes the answers back into the form, checks minimum
 * lengths and merges fields that share a key through their masks into values. It then leaves
 * either an error or a summary in message.
 */
package unnamed;

import java.util.Hashtable;

public final class TransactionForm {
    /**
     * Rebuilt by each applyInput call; maps each field key to its final text.
     */
    Hashtable values = null;
    int     operatorId = 0;
    /**
     * For a type 2 field k, options[k] lists its choices, and the entered index picks one.
     */
    private String[][] options;
    String  percent = "";

    // Each entry: {field type, type parameter, minimum input length}
    int     fieldTypes[][] = {
                     {4, 10, 1},
                     {4, 2, 0},
                     {4, 10, 0},
                     {4, 2, 0},
                     {3, 62, 0},
                     {1}
        };
    /**
     * In each row, index 1 is the field name used in the error text and in the summary.
     */
    String  fieldLabels[][] = {
            {Strings.amountTitle + ":", Strings.totalAmountLabel + "*: " + Strings.majorUnit()},
            {"0", Strings.minorUnitLabel()},
            {"0", Strings.amountLabel + "*: " + Strings.majorUnit()},
            {"0", Strings.minorUnitLabel()},
            {Strings.commentLabel + ":", ""},
            {"0"}
        };

    /**
     * For type 4 and 3 rows, slot 0 holds the last entered text, which applyInput rewrites; the
     * final row lists the actions.
     */
    String  fieldDefaults[][] = {
            {""},
            {""},
            {""},
            {""},
            {""},
            {Strings.primaryAction, Strings.secondaryAction, Strings.extraAction, Strings.closingAction}
        };

    /**
     * Fields that share a key, such as the two AMOUNT fields, are joined into one value. The
     * built-in keys, masks and required flags have no entry for the action row.
     */
    private String  fieldKeys[]
        = { "AMOUNT_ALL", "AMOUNT_ALL", "AMOUNT", "AMOUNT", "COMMENT" };

    /**
     * '*' marks where a field's text goes; a null mask stores the text unchanged.
     */
    private String fieldMasks[]
        = { "*.*", "*.*", "*.*", "*.*", null };

    private boolean fieldRequired[]
        = { true, false, false, false, false };

    /**
     * In each layout this has as many entries as the final row has actions.
     */
    int nextStates[] = {-31, -33, 4, 999};

    /**
     * After applyInput this holds the error text on failure and the summary on success.
     */
    String message = null;
    
    TransactionForm(
            int         operatorId,
            String[][]  fLabels,
            int[][]     fTypes,
            String[][]  fDefaults,
            boolean[]   fMandatory,
            String[]    fKeys,
            String[]    fMasks,
            String[][]  options,
            boolean     balanceAvailable,
            boolean     confirmationNeeded,
            int           percentOperators[][])
        {
        this.operatorId = operatorId;
        this.options = options;

        // With confirmation, the layout is an amount plus a percent row, and the minor-unit field
        // is kept only when a balance is available.
        if (confirmationNeeded) {
            nextStates = new int[]{-31, -33, 999};
            percent = "1";
            
            // The first matching operator wins, and percent becomes "0." followed by its value, so
            // 5 gives "0.5" and 25 gives "0.25".
            loop:for (int i = 0; i < percentOperators[0].length; ++ i) {
                if (percentOperators[0][i] == operatorId) {
                    percent = "0." + String.valueOf(percentOperators[1][i]);
                    break loop;
                }
            }
            
            if (balanceAvailable) {
            fieldTypes = new int[][] {
                {4, 10, 1},
                {4, 2, 0},
                {1}
            };

            fieldLabels = new String[][] {
                {Strings.amountTitle, Strings.amountLabel + "*: " + Strings.majorUnit()},
                {"0", Strings.minorUnitLabel()},
                {Strings.percentLabel + ": " + percent + "%"}
            };

            fieldDefaults = new String[][] {
                    {""},
                    {""},
                    {Strings.primaryAction, Strings.secondaryAction, Strings.closingAction}
                };

            fieldKeys = new String[] { "AMOUNT", "AMOUNT" };
            fieldMasks = new String[] { "*.*", "*.*" };
            fieldRequired = new boolean[] { true, false };
            } else {
                fieldTypes = new int[][] {
                        {4, 10, 1},
                        {1}
                    };
                
                fieldLabels = new String[][] {
                        {Strings.amountTitle, Strings.amountLabel + "*: " + Strings.majorUnit()},
                        {Strings.percentLabel + ": " + percent + "%"}
                    };
                    
                    fieldDefaults = new String[][] {
                            {""},
                            {Strings.primaryAction, Strings.secondaryAction, Strings.closingAction}
                        };

                    fieldKeys = new String[] { "AMOUNT" };
                    fieldMasks = new String[1];
                    fieldRequired = new boolean[] { true };
            }
            
        } else if (!balanceAvailable) {
            // Without a balance or confirmation, the minor-unit fields are dropped and total,
            // amount and comment have null masks. With a balance and no confirmation, the
            // initializer layout stays.
            fieldTypes = new int[][] {
                {4, 10, 1},
                {4, 10, 0},
                {3, 62, 0},
                {1}
            };
            fieldLabels = new String[][] {
                {Strings.amountTitle + ":", Strings.totalAmountLabel + "*: " + Strings.majorUnit()},
                {"0", Strings.amountLabel + "*: " + Strings.majorUnit()},
                {Strings.commentLabel + ":", ""},
                {"0"}
            };
            fieldDefaults = new String[][] {
                    {""},
                    {""},
                    {""},
                    {Strings.primaryAction, Strings.secondaryAction, Strings.extraAction, Strings.closingAction}
                };

            fieldMasks = new String[3];
            fieldRequired = new boolean[] { true, false, false };
            fieldKeys = new String[] { "AMOUNT_ALL", "AMOUNT", "COMMENT" };
        }
        // Prepend the caller's fields to the built-in ones
        String[][] labels = fieldLabels;
        // The three row arrays are sized by fLabels, so fDefaults and fTypes must have as many
        // rows as fLabels.
        fieldLabels = new String[labels.length + fLabels.length][];
        System.arraycopy(fLabels, 0, fieldLabels, 0, fLabels.length);
        System.arraycopy(labels, 0, fieldLabels, fLabels.length, labels.length);
        String[][] defaults = fieldDefaults;
        fieldDefaults = new String[defaults.length + fLabels.length][];
        System.arraycopy(fDefaults, 0, fieldDefaults, 0, fDefaults.length);
        System.arraycopy(defaults, 0, fieldDefaults, fDefaults.length, defaults.length);
        int[][] types = fieldTypes;
        fieldTypes = new int[types.length + fLabels.length][];
        System.arraycopy(fTypes, 0, fieldTypes, 0, fTypes.length);
        System.arraycopy(types, 0, fieldTypes, fTypes.length, types.length);
        boolean[] required = fieldRequired;
        // The required, key and mask arrays are joined by their own lengths, and these must keep
        // field k aligned with row k of the labels.
        fieldRequired = new boolean[required.length + fMandatory.length];
        System.arraycopy(fMandatory, 0, fieldRequired, 0, fMandatory.length);
        System.arraycopy(required, 0, fieldRequired, fMandatory.length, required.length);
        String[] keys = fieldKeys;
        fieldKeys = new String[keys.length + fKeys.length];
        System.arraycopy(fKeys, 0, fieldKeys, 0, fKeys.length);
        System.arraycopy(keys, 0, fieldKeys, fKeys.length, keys.length);
        String[] masks = fieldMasks;
        fieldMasks = new String[masks.length + fMasks.length];
        System.arraycopy(fMasks, 0, fieldMasks, 0, fMasks.length);
        System.arraycopy(masks, 0, fieldMasks, fMasks.length, masks.length);
    }

    /**
     * Returns false when a required field is too short. inputs[i] belongs to field i-1, and
     * neither the first nor the last element is read as a field.
     */
    final boolean applyInput(String[] inputs) {
        // A local copy, so marking masks "done" leaves the form's own masks intact between calls.
        String[] masks = new String[fieldMasks.length];
        System.arraycopy(fieldMasks, 0, masks, 0, fieldMasks.length);

        StringBuffer  summary = new StringBuffer();
        values = new Hashtable();

        // The first pass stores answers back into the form: the text for types 4 and 3, and the
        // choice index for type 2.
        for (int i = 1; i < inputs.length-1; ++i) {
            if (fieldTypes[i-1][0] == 4 ||
                fieldTypes[i-1][0] == 3)
            {
                fieldDefaults[i-1][0] = inputs[i];
            }
            else if (fieldTypes[i-1][0] == 2) {
                fieldTypes[i-1][1] = Integer.parseInt(inputs[i]);
            }
        }

        for (int i = 1; i < inputs.length-1; ++i) {
            String summandName = fieldLabels[i - 1][1];

            // Length is checked only for required text fields, against the third entry of their
            // type row.
            if (fieldRequired[i - 1])
                 if (    (fieldTypes[i-1][0] == 4 ||
                            fieldTypes[i-1][0] == 3)
                      && inputs[i].length() < fieldTypes[i-1][2])
                 {
                     message = Strings.invalidFieldPrefix +
                                 summandName + Strings.lineBreak +
                                 Strings.minLengthPrefix +
                                 fieldTypes[i-1][2] + "." ;
                     return false;
                 }

            // Unmasked fields store their text, or the chosen option for type 2.
            if (masks[i-1] == null) {
                if (fieldTypes[i - 1][0] != 2)
                    values.put(fieldKeys[i-1], inputs[i]);
                else {
                    String choice = options[i-1][Integer.parseInt(inputs[i])];
                    values.put(fieldKeys[i-1], choice);
                }
                // первая вводимая сумма
                if (i == 1) {
                    summary.append(summandName + ": " +
                               inputs[i] + Strings.lineBreak);
                }
            } else if (!masks[i-1].equals("done")) {
                // The first field with a key fills its mask's first '*'. Each later field with the
                // same key fills the next '*' and is marked done so the outer loop skips it. With
                // inputs "150" and "25" for the two AMOUNT_ALL fields, "*.*" becomes "150.*" and
                // then "150.25".
                String key = fieldKeys[i-1], unmasked;
                String mask = masks[i-1]; masks[i-1] = "done";

                int pos = mask.indexOf("*");
                StringBuffer sb = new StringBuffer(mask);
                sb.delete(pos, pos+1);

                if (fieldTypes[i-1][0] == 2){
                    sb.insert(pos, options[i-1][Integer.parseInt(inputs[i])]);
                } else {
                    sb.insert(pos, inputs[i]);
                }
                unmasked = sb.toString();

                for (int j = i+1; j<inputs.length-1; ++j) {
                    if (key.equals(fieldKeys[j-1]) && !masks[j-1].equals("done")){
                        masks[j-1] = "done";

                        pos = unmasked.indexOf("*");
                        sb = new StringBuffer(unmasked);
                        sb.delete(pos, pos+1);

                        if (fieldTypes[j-1][0] == 2){
                            sb.insert(pos, options[j-1][Integer.parseInt(inputs[j])]);
                        } else {
                            sb.insert(pos, inputs[j]);
                        }
                        unmasked = sb.toString();
                    }
                }

                values.put(fieldKeys[i-1], unmasked);
                // первая вводимая сумма
                if (i == 1) {
                    summary.append(summandName + ": " +
                               unmasked + Strings.lineBreak);
                }
            }
        }
        message = summary.toString();
        // Only the first field adds a summary line, and this cuts the final character, the end of
        // that line's break.
        message = message.substring(0, message.length() - 1);
        
        return true;
    }
}
