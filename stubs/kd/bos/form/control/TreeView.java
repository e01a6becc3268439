/* Stand-in for the host platform's tree view: its nodes by id, the checked ones, check listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;

public class TreeView extends Control {
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private boolean multi;

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            addNodes(node.getChildren());
        }
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::addNode);
    }

    public void checkNodes(List<TreeNode> list) {
        list.forEach(n -> checked.add(n.getId()));
    }

    public void deleteNodes(List<String> ids) {
        ids.forEach(id -> {
            nodes.remove(id);
            checked.remove(id);
        });
    }

    public TreeState getTreeState() {
        return new TreeState(this);
    }

    /** User checks (or unchecks) the nodes: treeNodeCheck on the listeners for each node. */
    public void check(List<String> ids, boolean check) {
        for (String id : ids) {
            if (check) {
                if (!multi) {
                    checked.clear();
                }
                checked.add(id);
            } else {
                checked.remove(id);
            }
            for (TreeNodeCheckListener listener : new ArrayList<>(checkListeners)) {
                // Each event here carries only the tree as its source, not the node id or the
                // checked flag that the platform's event gives, so listeners of this stub learn
                // the change only from the tree state.
                listener.treeNodeCheck(new TreeNodeCheckEvent(this));
            }
        }
    }

    /** The node maps (id, text, parentid) of the checked nodes still in the tree. */
    List<Map<String, Object>> checkedNodes() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : checked) {
            TreeNode node = nodes.get(id);
            if (node != null) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("id", id);
                map.put("text", node.getText());
                map.put("parentid", node.getParentid());
                list.add(map);
            }
        }
        return list;
    }

    List<String> checkedIds() {
        return new ArrayList<>(checked);
    }
}
