package com.cydalia.foxcore.base;

import com.cydalia.foxcore.listeners.FoxChangesFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.jetty.util.ConcurrentHashSet;

/**
 * Manages all FoxConnections of the tree.
 * Connections are stored per source node id and out key,
 * with methods for adding, removing and searching them.
 *
 * Class basic structure is underneath:
 *  <pre>
 *  *--------------------------*
 *      |           nodeId(String)                 |
 *      * -------------------------*
 *                         |      outId (String)
 *                         * --------------------------*
 *                                            |   list of conections (connId)
 *                                            * ----------------------*
 *                                                                          id.
 *
 *
 * </pre>
 */
public class FoxConnectionManager {

    /** Used for comparison with actual version if there have been any changes in connection data */
    private long version;

    /**
     * Source node id, then source out key, then the set of connections. FoxConnection defines no
     * equals or hashCode, so set membership is by instance, and removal needs the same object that
     * was added.
     */
    private ConcurrentMap<String, ConcurrentMap<String,ConcurrentHashSet<FoxConnection>>> connMap = new ConcurrentHashMap<String, ConcurrentMap<String,ConcurrentHashSet<FoxConnection>>>();

    public long getVersion() {
        return version;
    }

    /**
     * Removes all existing connections
     */
    public void removeAll() {
        // Clears everything without changing version or firing events.
        this.connMap.clear();
    }

    /**
     * Provides list of all connection in tree
     *
     * @return list of all existing connections
     */
    public List<FoxConnection> getConnections() {
        // Returns a copy, so later changes to the manager are not reflected in it.
        List<FoxConnection> clist = new ArrayList<FoxConnection>();

        ConcurrentMap<String,ConcurrentHashSet<FoxConnection>> keys;
        ConcurrentHashSet<FoxConnection> conns;
        for (String nodeId:connMap.keySet())
        {
            keys = connMap.get(nodeId);
            if (keys != null) {
                for (String key:keys.keySet())
                {
                    conns = keys.get(key);
                    if (conns != null)
                        for (FoxConnection fc:conns)
                            clist.add(fc);
                }
            }

        }

        return clist;
    }

    /**
     * Searches the connections starting at given node with given out key.
     *
     * @param nodeId given node id
     * @param outKey key for search
     * @return List<FoxConnection>    returns all connections with given node id and out key, or null if none are stored
     */
    public List<FoxConnection> getOutConnections(String nodeId, String outKey) {
        ConcurrentMap<String,ConcurrentHashSet<FoxConnection>> keys = connMap.get(nodeId);

        if (keys != null) {
            ConcurrentHashSet<FoxConnection> conns = keys.get(outKey);

            if (conns != null)
            {
                List<FoxConnection> search = new ArrayList<FoxConnection>();

                for (FoxConnection fc:conns)
                    search.add(fc);

                return search;
            }
        }

        // An unknown node or key gives null. A key whose set has been emptied by removals gives an
        // empty list.
        return null;
    }

    /**
     * Replaces all stored connections with the given complete list
     * of connections.
     *
     * @param connections declared connections list
     */
    public void setConnections(List<FoxConnection> connections) {
        // The version is bumped and the map cleared even when the list is null, so null empties
        // all connections. No events are fired.
        this.version++;

        this.connMap.clear();

        if (connections != null) {
            String key;
            ConcurrentHashSet<FoxConnection> conns;

            ConcurrentMap<String,ConcurrentHashSet<FoxConnection>> keys;
            String nodeId;

            for (FoxConnection fc:connections)
            {
                // ConcurrentHashMap rejects null keys, so every connection needs a non-null source
                // id and out key.
                nodeId = fc.getSourceId();
                key = fc.getSourceOutKey();

                keys = connMap.get(nodeId);
                if (keys == null)
                {
                    // putIfAbsent followed by get means a concurrent insert for the same node is
                    // not overwritten, and both callers end up with the same inner map.
                    connMap.putIfAbsent(nodeId, new ConcurrentHashMap<String,ConcurrentHashSet<FoxConnection>>());
                    keys = connMap.get(nodeId);
                }

                conns = keys.get(key);
                if (conns == null)
                {
                    keys.putIfAbsent(key, new ConcurrentHashSet<FoxConnection>());
                    conns = keys.get(key);
                }

                conns.add(fc);

            }
        }

    }

    /**
     * Add a given connection to the existing connections maps and maps
     * connections starting in given node with target node
     *
     * @param conn connection which we want to add
     */
    public void addConnection(FoxConnection conn) {
        this.version++;

        String nodeId = conn.getSourceId();
        String key = conn.getSourceOutKey();

        ConcurrentMap<String,ConcurrentHashSet<FoxConnection>> keys = connMap.get(nodeId);
        if (keys == null)
        {
            connMap.putIfAbsent(nodeId, new ConcurrentHashMap<String,ConcurrentHashSet<FoxConnection>>());
            keys = connMap.get(nodeId);
        }

        ConcurrentHashSet<FoxConnection> conns = keys.get(key);
        if (conns == null)
        {
            keys.putIfAbsent(key, new ConcurrentHashSet<FoxConnection>());
            conns = keys.get(key);
        }

        conns.add(conn);

        // The event is fired after insertion, so listeners can already find the connection.
        FoxChangesFactory.getInstance().fireFoxConnectionAdded(conn);
    }

    /**
     * Removes a given connection from the connections maps and fires
     * the deletion change.
     *
     * @param conn connection which we want to remove
     */
    public void removeConnection(FoxConnection conn) {
        // The version rises even if the connection is not stored. The deletion event fires
        // whenever the out-key set exists, whether or not this instance was in it.
        this.version++;

        String nodeId = conn.getSourceId();
        String key = conn.getSourceOutKey();

        ConcurrentMap<String,ConcurrentHashSet<FoxConnection>> keys = connMap.get(nodeId);
        if (keys != null)
        {
            ConcurrentHashSet<FoxConnection> conns = keys.get(key);
            if (conns != null) {
                conns.remove(conn);
                FoxChangesFactory.getInstance().fireFoxConnectionDeleted(conn);
            }
        }
    }

    /**
     * Remove a given connection determining by its connection id
     * in maps maps.
     *
     * @param id connection id
     */
    public void removeConnecton(int id) {
        ConcurrentMap<String,ConcurrentHashSet<FoxConnection>> keys;
        ConcurrentHashSet<FoxConnection> conns;

        for (String nodeId:connMap.keySet())
        {
            keys = connMap.get(nodeId);
            if (keys != null) {
                for (String key:keys.keySet())
                {
                    conns = keys.get(key);
                    if (conns != null)
                        for (FoxConnection fc:conns)
                        {
                            if (fc.getId() == id)
                            {
                                removeConnection(fc);
                                // break leaves only the inner loop. Other keys and nodes are still
                                // scanned, so any further connection with the same id is removed
                                // too.
                                break;
                            }
                        }
                }
            }

        }
    }

    /**
     * Get a given connection determining by its connection id from maps.
     *
     * @param id connection id
     */
    public FoxConnection getConnection(int id) {
        ConcurrentMap<String,ConcurrentHashSet<FoxConnection>> keys;
        ConcurrentHashSet<FoxConnection> conns;

        for (String nodeId:connMap.keySet())
        {
            keys = connMap.get(nodeId);
            if (keys != null) {
                for (String key:keys.keySet())
                {
                    conns = keys.get(key);
                    if (conns != null)
                        for (FoxConnection fc:conns)
                        {
                            if (fc.getId() == id)
                            {
                                return fc;
                            }
                        }
                }
            }

        }

        // Linear search over all connections; null if no id matches.
        return null;
    }

    /**
     * Removes connections of given node determining it by id and
     * target event connections which given node Id received before remove.
     *
     * @param nodeId    Given removed node Id
     * @param undoList  List removed connections
     */
    public void removeConnection(String nodeId, List<FoxConnection> undoList) {

        // Outgoing connections are collected before removal so they can be restored later. The
        // contains check compares instances and prevents duplicates.
        if (undoList != null)
        {
            //first get the original connections
            ConcurrentMap<String,ConcurrentHashSet<FoxConnection>> conns = connMap.get(nodeId);
            if (conns != null)
            {
                Collection<ConcurrentHashSet<FoxConnection>> c = conns.values();
                Iterator<ConcurrentHashSet<FoxConnection>> it = c.iterator();

                while (it.hasNext())
                {
                    ConcurrentHashSet<FoxConnection> set = it.next();
                    for (FoxConnection fc: set)
                    {
                        if (!undoList.contains(fc))
                            undoList.add(fc);
                    }
                }
            }

        }

        // The private overload never returns null. Each removal fires a deletion event.
        for (FoxConnection fc : getOutConnections(nodeId))
            this.removeConnection(fc);
        // Drops the node's entry, whose sets are now empty, so stale out keys do not remain.
        connMap.remove(nodeId);

        //search for all other connections targeting the removed node
        ConcurrentMap<String,ConcurrentHashSet<FoxConnection>> keys;
        ConcurrentHashSet<FoxConnection> conns;

        for (String nId:connMap.keySet())
        {
            keys = connMap.get(nId);
            if (keys != null) {
                for (String key:keys.keySet())
                {
                    conns = keys.get(key);
                    if (conns != null)
                        for (FoxConnection fc:conns)
                        {
                            // Every stored connection needs a non-null target id here.
                            if (fc.getTargetId().equals(nodeId))
                            {
                                this.removeConnection(fc);
                                if(undoList != null)
                                {
                                    if(!undoList.contains(fc))
                                        undoList.add(fc);
                                }
                            }
                        }
                }
            }

        }
    }

    /**
     * Searches and returns internal connections of given node or group of nodes
     * determining by their id from maps
     *
     * @param nodes given node or group of nodes             (FoxNode and NodeStructs as wrappers)
     * @return      returns connections of given nodes
     */
    public List<FoxConnection> getConnections(List<FoxNode> nodes) {
        if(nodes == null || nodes.isEmpty())
            return null;

        List<FoxConnection> conns = new ArrayList<FoxConnection>();
        // Holding the structure lock keeps the tree from changing during the walk. finally
        // releases it even if the walk throws.
        FoxCoreService.getInstance().getFoxConfiguration().lockStructures(15);
        try {
            List<String> baseAndChildIds = getBaseAndChildrenNodeIds(nodes);

            for(FoxNode node : nodes)
                internalGetConnections(node, conns,baseAndChildIds);
        } finally {
            FoxCoreService.getInstance().getFoxConfiguration().unlockStructures();
        }

        // Null rather than an empty list when nothing matches.
        if(conns.isEmpty())
            return null;
        else
            return conns;
    }

    /**
     * Helper method that collects the connections starting at given node
     * and its children and targeting one of the given node ids
     *
     * @param node              Given single node
     * @param conns             List of collected connections
     * @param baseAndChildIds   Ids of the base nodes and all their children
     */
    private void internalGetConnections(FoxNode node, List<FoxConnection> conns,List<String> baseAndChildIds)
    {
        String nodeId = node.getId();

        List<FoxConnection> outConns = this.getOutConnections(nodeId);

        if(outConns != null)
        {
            for (FoxConnection fc: outConns)
            {
                // Only connections whose target lies inside the given nodes or their descendants
                // count as internal. The contains check avoids adding one twice when subtrees
                // overlap.
                if (baseAndChildIds.contains(fc.getTargetId()) && !conns.contains(fc))
                    conns.add(fc);
            }
        }

        //get the child nodes
        NodeStruct struct = node.getStruct();
        if(struct != null && struct.getNodes() != null)
        {
            FoxNode child;

            for(NodeStruct ns: struct.getNodes())
            {
                child = ns.getNode();
                if(child != null)
                    internalGetConnections(child,conns,baseAndChildIds);
            }
        }
    }

    /**
     * Seeks for all existing out connections in maps with
     * given node id key
     * @param nodeId    Given node Id
     * @return          List of all existing connections of given node
     */
    private List<FoxConnection> getOutConnections(String nodeId)
    {
        List<FoxConnection> search = new ArrayList<FoxConnection>();

        ConcurrentMap<String,ConcurrentHashSet<FoxConnection>> keys = connMap.get(nodeId);

        if(keys != null)
        {
            ConcurrentHashSet<FoxConnection> conns;

            for (String key:keys.keySet())
            {
                conns = keys.get(key);
                if (conns != null)
                    for (FoxConnection fc:conns)
                        search.add(fc);
            }
        }

        return search;
    }

    /**
     * Collects the ids of the given nodes and all their children
     *
     * @param nodes     Given list of nodes
     * @return          List of all their node Ids including their children
     */
    private List<String> getBaseAndChildrenNodeIds(List<FoxNode> nodes)
    {
        if(nodes == null)
            return null;

        List<String> baseAndChilds = new ArrayList<String>();

        for(FoxNode n:nodes)
            this.internalGetBaseAndChildrenNodeIds(n, baseAndChilds);

        return baseAndChilds;
    }

    /**
     * Helper method for recursive action, which for gives node Id
     * searches for node, its children and adds them so functional
     * List of given Ids
     *
     * @param n                 Given single node
     * @param baseAndChildsIds  List of all their Ids
     */
    private void internalGetBaseAndChildrenNodeIds(FoxNode n, List<String> baseAndChildsIds)
    {
        // Overlapping subtrees contribute each id only once.
        if(!baseAndChildsIds.contains(n.getId()))
            baseAndChildsIds.add(n.getId());

        NodeStruct struct = n.getStruct();
        if(struct != null && struct.getNodes() != null)
        {
            FoxNode node;

            for(NodeStruct ns:struct.getNodes())
            {
                node = ns.getNode();
                if(node != null)
                    this.internalGetBaseAndChildrenNodeIds(node, baseAndChildsIds);
            }

        }
    }
}
