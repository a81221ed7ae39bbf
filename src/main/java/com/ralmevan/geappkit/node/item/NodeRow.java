/*
 * A plain holder that the nodes list builds; when section is null, the two node fields make up the
 * row.
 */
package com.ralmevan.geappkit.node.item;

import com.ralmevan.geappkit.node.model.Node;
import com.ralmevan.geappkit.node.model.Section;

/** One row of the nodes list: a section header (section set) or up to two nodes. */
public class NodeRow {
    public Section section;
    public Node firstNode;
    public Node secondNode;
}
