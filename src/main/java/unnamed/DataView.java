package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A screen's rows as MainMenuCanvas draws them, and the input it takes back.
 */
public interface DataView {

    String[][] getItems();

    int[][] getCounts();

    String[][] getDetails();

    void setItems(String[][] items);

    void setCounts(int[][] counts);

    void setDetails(String[][] details);

    void setIndices(int[] indices);

    void setLabels(String[] labels);

    void setCommand(Command command);

    int getSelection();

    void refresh();
}
