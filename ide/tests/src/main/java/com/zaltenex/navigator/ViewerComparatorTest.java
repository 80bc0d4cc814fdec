/*
 * Fills a designer tree over the workspace root using the designer's ViewerComparator and two
 * module-folder filters. It compares the expanded items of the module project treeMod, indented by
 * depth. A plain Java project sits alongside but is skipped by the tree helper.
 */
package com.zaltenex.navigator;

import static com.zaltenex.JavaModuleProjects.javaProject;
import static com.zaltenex.JavaModuleProjects.moduleProject;
import static com.zaltenex.JavaModuleProjects.ui;
import static com.zaltenex.JavaModuleProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltenex.BehindTheGate;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** C-J14: the module folders in the designer's trees: the folder filters and the designer's sort order. */
@ExtendWith(BehindTheGate.class)
class ViewerComparatorTest {
	@Test
	void aFolderFilterShowsItsModuleFolderSorted() throws Exception {
		javaProject("treePlain");
		ModuleModel m = moduleProject("treeMod");
		IProject p = m.getProject();
		// zeta is written before alpha, so the alphabetical result comes from the comparator and
		// not from the write order.
		for (String f : new String[] { "vs/zeta.izivs", "vs/alpha.izivs", "vs/sub/mid.izivs" }) {
			write(p, ModuleModel.MODULE_FOLDER + "/" + f, new EditorVirtualSpace(Atom.DATA_CONTAINER));
		}
		// A file without the .izivs extension, which is absent from the expected tree.
		write(p, ModuleModel.MODULE_FOLDER + "/vs/notes.txt", "not a VirtualSpace");
		write(p, ModuleModel.MODULE_FOLDER + "/text/texts.izitext", new EditorTextTable(Atom.DATA_CONTAINER));
		ui(() -> {
			Shell shell = new Shell();
			shell.setLayout(new FillLayout());
			try {
				CommonViewerEx viewer = new CommonViewerEx(shell, SWT.NONE);
				viewer.setComparator(new ViewerComparator());
				viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
				viewer.setFilters(Folder.VIRTUAL_SPACE.viewerFilter);
				viewer.expandAll();
				// the module folders by category (VirtualSpaces, panels, assets, the others by name), their items by name
				assertEquals(List.of("treeMod", " vs", "  alpha", "  sub", "   mid", "  zeta", " panel", " assets", " image", " selector", " style",
						" text"), tree(viewer.getTree().getItems(), ""));
				// With the text-table filter, vs shows no items and text shows texts. The other
				// module folders appear in both lists without children.
				viewer.setFilters(m.getTextTableModuleFolder().createFilter());
				viewer.expandAll();
				assertEquals(List.of("treeMod", " vs", " panel", " assets", " image", " selector", " style", " text", "  texts"),
						tree(viewer.getTree().getItems(), ""));
			} finally {
				// The shell is disposed even when an assertion fails.
				shell.dispose();
			}
			return null;
		});
	}

	/** @return the texts of the items of the module project treeMod, indented by depth */
	private static List<String> tree(TreeItem[] items, String indent) {
		List<String> l = new ArrayList<>();
		for (TreeItem i : items) {
			// At the top level only treeMod is kept, so treePlain is left out; each level of depth
			// adds one space.
			if (indent.isEmpty() && !i.getText().equals("treeMod")) {
				continue;
			}
			l.add(indent + i.getText());
			l.addAll(tree(i.getItems(), indent + " "));
		}
		return l;
	}
}
