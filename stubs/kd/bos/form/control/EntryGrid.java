/* Stand-in for the host platform's entry grid: selected rows and row click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(int... rows) {
        this.selectRows = rows;
    }

    /** User clicks a row (0-based): it becomes the selection, then entryRowClick on the listeners. */
    public void rowClick(int row) {
        setSelectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }
}
