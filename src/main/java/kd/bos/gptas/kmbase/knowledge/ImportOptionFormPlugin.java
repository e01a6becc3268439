/*
 * Shows a dual-tree picker that copies groups from a left tree into a right tree and returns the
 * checked right-tree ids to the parent form. When the form is created, groups are read from the
 * "knl_group" cache and hung under a left root, and an empty right root is built. The add button
 * copies the selected left nodes to the right tree and checks them, and the delete button removes
 * the selected right nodes. The OK button reads only the checked right-tree ids, so a node counts
 * as chosen only while it stays checked.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class ImportOptionFormPlugin extends AbstractFormPlugin implements TreeNodeCheckListener {

	private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";
	private static final String CLOUD_TREEVIEWAP = "cloudtreeviewap";
	private static final String SELECTED_TREEVIEWAP = "selectedtreeviewap";

	@Override
	public void registerListener(EventObject e) {
		// Check events from the left tree are routed to treeNodeCheck, and the three button keys
		// are routed to click, which dispatches on the button key.
		TreeView treeView = (TreeView) getControl(CLOUD_TREEVIEWAP);
		treeView.addTreeNodeCheckListener(this);

		addClickListeners("btnadd", "btndel", "btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 左侧知识云
		TreeNode cloudTreeRoot = renderNewTreeRoot("left");
		List<TreeNode> nodeList = getTreeNodes();
		cloudTreeRoot.addChildren(nodeList);
		TreeView treeView = (TreeView) this.getView().getControl(CLOUD_TREEVIEWAP);
		treeView.setMulti(true);
		treeView.addNode(cloudTreeRoot);
		// The serialized left tree is kept in the page cache under the left tree's control key.
		getPageCache().put(CLOUD_TREEVIEWAP, SerializationUtils.toJsonString(cloudTreeRoot));

		// 右侧已选知识云
		TreeNode selectedTreeRoot = renderNewTreeRoot("right");
		TreeView selectedTreeView = (TreeView) this.getView().getControl(SELECTED_TREEVIEWAP);
		selectedTreeView.setMulti(true);
		selectedTreeView.addNode(selectedTreeRoot);
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {

	}

	/**
	 * Builds the shared root for either tree, with id "rootnode" and an empty parent id, so every
	 * child must use "rootnode" as its parent. A type of "left" gives the plain label, "right"
	 * gives the formatted "已选%s" label, and any other value leaves the text empty.
	 */
	private TreeNode renderNewTreeRoot(String type) {
		// 知识云
        String name = ResManager.loadKDString("知识云", "ImportOptionFormPlugin_0", BOS_DEVPORTAL_GPTAS, 
                          new Object[0]);
        
		String text = "";
		if ("left".equals(type)) {
			text = name;
		} else if ("right".equals(type)) {
			// 已选%s
		    text = String.format(ResManager.loadKDString("已选%s", "ImportOptionFormPlugin_1", BOS_DEVPORTAL_GPTAS,
		    		            new Object[0]), name);
		}

		TreeNode root = new TreeNode("", "rootnode", text);
		root.setIsOpened(true);
		return root;
	}

    private List<TreeNode> getTreeNodes() {
		List<TreeNode> treeNodeList = new ArrayList<>(10);
		// Only knl_group records that match these four status, level, enable and type conditions
		// are loaded; only number and name are read.
		QFilter[] qFilters = new QFilter[]{
				new QFilter("status", "=", "C"),
				new QFilter("level", "=", 1),
				new QFilter("enable", "=", "1"),
				new QFilter("type", "=", "cosmic_qa")
		};
		Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("knl_group",
				"number, name", qFilters);
		for (Map.Entry<Object, DynamicObject> entry : result.entrySet()) {
			DynamicObject cloudDy = entry.getValue();
			String number = cloudDy.getString("number");
			// The name field is a localized string, and only its default-language text becomes the
			// node label.
			String name = (String) ((ILocaleString) cloudDy.get("name")).getDefaultItem();
			// The group number becomes the node id, which is the value that is later returned to
			// the parent form.
			TreeNode treeNode = new TreeNode("rootnode", number, name);
			treeNodeList.add(treeNode);
		}
		return treeNodeList;
	}

	@Override
	public void click(EventObject evt) {
		Button button = (Button) evt.getSource();
		String btnKey = button.getKey();
		switch (btnKey) {
		case "btnadd":
			// 右移
			TreeView tree = (TreeView) getView().getControl(CLOUD_TREEVIEWAP);
			// Selection here is the highlighted set, not the checked set; the root itself can be
			// among the selected nodes.
			List<Map<String, Object>> selectedNodes = tree.getTreeState().getSelectedNodes();
			if (!selectedNodes.isEmpty()) {
				List<TreeNode> treeNodeList = new ArrayList<>(10);
				for (Map<String, Object> node : selectedNodes) {
					// Skipping the root keeps it from being copied into the right tree as a child
					// of its own root.
					if ("rootnode".equals(node.get("id"))) {
						continue;
					}
					TreeNode treeNode = new TreeNode("rootnode", (String) node.get("id"), (String) node.get("text"));
					treeNodeList.add(treeNode);
				}
				TreeView selectedTreeView = (TreeView) this.getView().getControl(SELECTED_TREEVIEWAP);
				selectedTreeView.addNodes(treeNodeList);
				// The copied nodes are checked as well as added, because closeAndreturnData
				// collects only checked ids; if they were left unchecked, OK would report that
				// nothing was chosen.
				selectedTreeView.checkNodes(treeNodeList);
			} else {
				// 请选择%s数据。
                this.getView().showTipNotification(
                       String.format(ResManager.loadKDString("请选择%s数据。", "ImportOptionFormPlugin_2", BOS_DEVPORTAL_GPTAS,
                		       new Object[0]), ResManager.loadKDString("知识云", "ImportOptionFormPlugin_0", BOS_DEVPORTAL_GPTAS,
                		       new Object[0])));
			}
			break;
		case "btndel":
			// 左移
			TreeView selectedTreeView = (TreeView) getView().getControl(SELECTED_TREEVIEWAP);
			List<Map<String, Object>> selectedRightNodes = selectedTreeView.getTreeState().getSelectedNodes();
			if (!selectedRightNodes.isEmpty()) {
				List<String> nodeIds = new ArrayList<>(10);
				for (Map<String, Object> node : selectedRightNodes) {
					if ("rootnode".equals(node.get("id"))) {
						continue;
					}
					// Only ids are needed for deletion; a selection that holds only the root gives
					// an empty list, so no node is deleted.
					nodeIds.add((String) node.get("id"));
				}
				selectedTreeView.deleteNodes(nodeIds);
			} else {
				// 请选择%s数据。
                this.getView().showTipNotification(
                		String.format(ResManager.loadKDString("请选择%s数据。", "ImportOptionFormPlugin_2", BOS_DEVPORTAL_GPTAS,
                				new Object[0]), ResManager.loadKDString("知识云", "ImportOptionFormPlugin_0", BOS_DEVPORTAL_GPTAS,
                				new Object[0])));
			}
			break;
		case "btnok":
			closeAndreturnData();
			break;
		default:
			break;
		}
	}

	private void closeAndreturnData() {
		TreeView selectedTreeView = (TreeView) getView().getControl(SELECTED_TREEVIEWAP);
		List<String> selectedIds = selectedTreeView.getTreeState().getCheckedNodeIds();
		// The root may be checked with its children, so its id is dropped before the emptiness
		// test. For example, checked ids ["rootnode", "A01"] leave ["A01"] to be returned.
		selectedIds.remove("rootnode");
		if (selectedIds.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", 
					"ImportOptionFormPlugin_3", BOS_DEVPORTAL_GPTAS, new Object[0]));
			return;
		}
		// The parent form receives a list of group numbers, and the view closes only after the
		// data has been handed back.
		this.getView().returnDataToParent(selectedIds);
		this.getView().close();
	}

}
