/* Stand-in for the host platform's tree state of a tree view (selected node maps, checked ids). */
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class TreeState {
    private final TreeView tree;

    TreeState(TreeView tree) {
        this.tree = tree;
    }

    public List<Map<String, Object>> getSelectedNodes() {
        return tree.checkedNodes();
    }

    public List<String> getCheckedNodeIds() {
        return tree.checkedIds();
    }
}
