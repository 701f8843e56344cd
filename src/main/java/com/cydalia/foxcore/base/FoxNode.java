package com.cydalia.foxcore.base;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcore.listeners.FoxChangesFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.LoggerFactory;

/**
 * Base class of all nodes. The class provides the functionality to send and
 * receive data and requests from/to other nodes. Furthermore timers can be
 * created that trigger the execution of methods at a predefined time or in a
 * predefined interval.
 *
 * For event-controlled behaviour the public methods named "on" followed by the
 * key of an input (compared case-insensitively) are invoked. For
 * tick-controlled behaviour the method tick(int loadId) has to be overridden
 * and the logic started depending on the given loadId.
 *
 */
public class FoxNode {
    /**
     * The cast requires Logback as the SLF4J binding; with any other binding, constructing a node
     * fails with a ClassCastException. getClass() yields the runtime subclass, so log lines carry
     * the concrete node class.
     */
    private Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());

    private String id;
    private volatile String name;
    private volatile String desc;
    private FoxNodeDesc nodeDesc;

    /**
     * Set only while an event handler with value parameters runs; see getRequestedSessionId.
     */
    private String reqSessionId = null;

    /*
     * Store all values of the input of a FOXNode
     */
    private ConcurrentMap<String, FoxValue> valuesIn = new ConcurrentHashMap<>();
    /*
     * Store all values of the output of a FOXNode
     */
    private ConcurrentMap<String, FoxValue> valuesOut = new ConcurrentHashMap<>();
    /*
     * Store all values/properties of a FOXNode
     */
    private ConcurrentMap<String, FoxProperty> valuesProps = new ConcurrentHashMap<>();

    /**
     * Holds the own descriptions of a node, keyed by event or value key in declaration order. A
     * null map means there are none of that kind. All three maps are read and replaced only under
     * the lock on ownDescs.
     */
    class SingleDesc {
        private LinkedHashMap<String, FoxEventDesc> inDescs = null;
        private LinkedHashMap<String, FoxEventDesc> outDescs = null;
        private LinkedHashMap<String, FoxPropertyDesc> propDescs = null;
    }

    /**
     * Monitor for all access to the own description maps.
     */
    private SingleDesc ownDescs = new SingleDesc();

    /*
     * Reference to the corresponding NodeStruct
     */
    private volatile NodeStruct struct = null;

    /**
     * Returns the ID of the FOXNode
     *
     * @return the ID of the FOXNode
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the ID of the FOXNode
     *
     * @param id
     *            the ID of the FOXNode
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the name of the FOXNode
     *
     * @return the name of the FOXNode
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the FOXNode
     *
     * @param name
     *            the name of the FOXNode
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the description of the FOXNode
     *
     * @return the description of the FOXNode
     */
    public String getDesc() {
        return desc;
    }

    /**
     * Sets the description of the FOXNode
     *
     * @param desc
     *            the description of the FOXNode
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Initialization hook of the node.
     */
    public void init() {
        // this method should be implemented in the inheriting class
    }

    /**
     * Cleanup hook of the node, self-allocated resources should be freed here.
     */
    public void cleanup() {
        // this method should be implemented in the inheriting class
    }

    /**
     * Returns all input values which are compatible with the given runlevel
     *
     * @param runlevel
     *            the user runlevel
     * @return a map of <key, value> pairs of all input values
     */
    @SuppressWarnings("rawtypes")
    public Map<String, Object> getInputValues(UnitConverter unitConverter, int runlevel) {
        Map<String, Object> vals = new HashMap<>();

        // Own descriptions are merged first, then the node description, then the templates. A
        // later put with the same key overwrites an earlier one, so node and template descriptions
        // win over own ones. An entry is included when its visibility is at least the given
        // runlevel.
        synchronized (ownDescs) {
            if (ownDescs.inDescs != null) {
                for (FoxEventDesc ed : ownDescs.inDescs.values()) {
                    if (ed.getVisib() >= runlevel) {
                        FoxValue foxValue = valuesIn.get(ed.getKey());
                        if (foxValue != null) {
                            if (ed.getValueDescs() != null) {
                                for (FoxValueDesc vd : ed.getValueDescs()) {
                                    // Value key "#" denotes the main value and maps to the bare
                                    // event key; any other value key is appended after "#". For
                                    // event "temp" with value keys "#" and "max", the result holds
                                    // "temp" and "temp#max".
                                    String sub = "#".equals(vd.getKey()) ? "" : "#" + vd.getKey();
                                    Object value;
                                    // Conversion happens only when both a converter and a unit are
                                    // present; otherwise the stored value is returned as is.
                                    if (unitConverter != null && vd.getUnit() != null) {
                                        value = unitConverter.getValueFor(vd.getUnit(), foxValue.getValue(vd.getKey()));
                                    } else {
                                        value = foxValue.getValue(vd.getKey());
                                    }
                                    vals.put(ed.getKey() + sub, value);
                                }
                            }
                        }
                    }
                }
            }
        }

        // nodeDesc is dereferenced without a null check, so setNodeDesc must have been called
        // first. getPropertyValues and getAllInDescs tolerate a missing node description instead.
        if (nodeDesc.getInDescs() != null) {
            for (FoxEventDesc ed : nodeDesc.getInDescs()) {
                if (ed.getVisib() >= runlevel) {
                    FoxValue foxValue = valuesIn.get(ed.getKey());
                    if (foxValue != null) {
                        if (ed.getValueDescs() != null) {
                            for (FoxValueDesc vd : ed.getValueDescs()) {
                                String sub = "#".equals(vd.getKey()) ? "" : "#" + vd.getKey();
                                Object value;
                                if (unitConverter != null && vd.getUnit() != null) {
                                    value = unitConverter.getValueFor(vd.getUnit(), foxValue.getValue(vd.getKey()));
                                } else {
                                    value = foxValue.getValue(vd.getKey());
                                }
                                vals.put(ed.getKey() + sub, value);
                            }
                        }
                    }
                }
            }
        }

        if (nodeDesc.getTemplateDescs() != null) {
            for (FoxTemplateDesc td : nodeDesc.getTemplateDescs()) {
                if (td.getInDescs() != null) {
                    for (FoxEventDesc ed : td.getInDescs()) {
                        if (ed.getVisib() >= runlevel) {
                            FoxValue foxValue = valuesIn.get(ed.getKey());
                            if (foxValue != null) {
                                if (ed.getValueDescs() != null) {
                                    for (FoxValueDesc vd : ed.getValueDescs()) {
                                        String sub = "#".equals(vd.getKey()) ? "" : "#" + vd.getKey();
                                        Object value;
                                        if (unitConverter != null && vd.getUnit() != null) {
                                            value = unitConverter.getValueFor(vd.getUnit(),
                                                    foxValue.getValue(vd.getKey()));
                                        } else {
                                            value = foxValue.getValue(vd.getKey());
                                        }
                                        vals.put(ed.getKey() + sub, value);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return vals;
    }

    /**
     * Returns all output values which are compatible with the given runlevel
     *
     * @param runlevel
     *            the user runlevel
     * @return a map of <key, value> pairs of all output values
     */
    @SuppressWarnings("rawtypes")
    public Map<String, Object> getOutputValues(UnitConverter unitConverter, int runlevel) {
        Map<String, Object> vals = new HashMap<>();

        // This uses the same merge order, precedence, key format and runlevel rule as
        // getInputValues, applied to output values. nodeDesc must be set.
        synchronized (ownDescs) {
            if (ownDescs.outDescs != null) {
                for (FoxEventDesc ed : ownDescs.outDescs.values()) {
                    if (ed.getVisib() >= runlevel) {
                        FoxValue foxValue = valuesOut.get(ed.getKey());
                        if (foxValue != null) {
                            if (ed.getValueDescs() != null) {
                                for (FoxValueDesc vd : ed.getValueDescs()) {
                                    String sub = "#".equals(vd.getKey()) ? "" : "#" + vd.getKey();
                                    Object value;
                                    if (unitConverter != null && vd.getUnit() != null) {
                                        value = unitConverter.getValueFor(vd.getUnit(), foxValue.getValue(vd.getKey()));
                                    } else {
                                        value = foxValue.getValue(vd.getKey());
                                    }
                                    vals.put(ed.getKey() + sub, value);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (nodeDesc.getOutDescs() != null) {
            for (FoxEventDesc ed : nodeDesc.getOutDescs()) {
                if (ed.getVisib() >= runlevel) {
                    FoxValue foxValue = valuesOut.get(ed.getKey());
                    if (foxValue != null) {
                        if (ed.getValueDescs() != null) {
                            for (FoxValueDesc vd : ed.getValueDescs()) {
                                String sub = "#".equals(vd.getKey()) ? "" : "#" + vd.getKey();
                                Object value;
                                if (unitConverter != null && vd.getUnit() != null) {
                                    value = unitConverter.getValueFor(vd.getUnit(), foxValue.getValue(vd.getKey()));
                                } else {
                                    value = foxValue.getValue(vd.getKey());
                                }
                                vals.put(ed.getKey() + sub, value);
                            }
                        }
                    }
                }
            }
        }

        if (nodeDesc.getTemplateDescs() != null) {
            for (FoxTemplateDesc td : nodeDesc.getTemplateDescs()) {
                if (td.getOutDescs() != null) {
                    for (FoxEventDesc ed : td.getOutDescs()) {
                        if (ed.getVisib() >= runlevel) {
                            FoxValue foxValue = valuesOut.get(ed.getKey());
                            if (foxValue != null) {
                                if (ed.getValueDescs() != null) {
                                    for (FoxValueDesc vd : ed.getValueDescs()) {
                                        String sub = "#".equals(vd.getKey()) ? "" : "#" + vd.getKey();
                                        Object value;
                                        if (unitConverter != null && vd.getUnit() != null) {
                                            value = unitConverter.getValueFor(vd.getUnit(),
                                                    foxValue.getValue(vd.getKey()));
                                        } else {
                                            value = foxValue.getValue(vd.getKey());
                                        }
                                        vals.put(ed.getKey() + sub, value);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return vals;
    }

    /**
     * Returns all property values which are compatible with the given runlevel
     *
     * @param runlevel
     *            the user runlevel
     * @return a map of <key, value> pairs of all property values
     */
    public Map<String, Object> getPropertyValues(UnitConverter unitConverter, int runlevel) {
        return getPropertyValues(false, unitConverter, runlevel);
    }

    /**
     * Returns all property values which are compatible with the given runlevel
     *
     * @param runlevel
     *            the user runlevel
     * @return a map of <key, value> pairs of all property values
     */
    public Map<String, Object> getPropertyValues(boolean includeNullValues, UnitConverter unitConverter,
            int runlevel) {
        // With includeNullValues, every visible described key appears in the result, mapped to
        // null when no property is stored. A null produced by the converter is treated the same
        // way.
        Map<String, Object> vals = new HashMap<>();

        synchronized (ownDescs) {
            if (ownDescs.propDescs != null) {
                for (FoxPropertyDesc pd : ownDescs.propDescs.values()) {
                    if (pd.getVisib() >= runlevel) {

                        FoxValueDesc vd = pd.getValueDesc();

                        // Properties are looked up by the key of their value description, and the
                        // result uses that same key without any "#" suffix.
                        FoxProperty foxProperty = valuesProps.get(vd.getKey());
                        Object value = foxProperty != null ? foxProperty.getValue() : null;

                        // The stored value is first coerced to the declared type, so the converter
                        // receives a typed value. Without a unit, the stored value is returned
                        // uncoerced.
                        if (unitConverter != null && vd.getUnit() != null) {
                            value = unitConverter.getValueFor(vd.getUnit(), Common.getValueAsType(value, vd.getType()));
                        }

                        // null values are only inserted if requested
                        if (value == null && !includeNullValues) {
                            continue;
                        }

                        vals.put(vd.getKey(), value);
                    }
                }
            }
        }

        // Unlike the input and output variants, a missing node description is tolerated here, and
        // then only own properties are returned.
        if (nodeDesc != null) {
            if (nodeDesc.getPropDescs() != null) {
                for (FoxPropertyDesc pd : nodeDesc.getPropDescs()) {
                    if (pd.getVisib() >= runlevel) {

                        FoxValueDesc vd = pd.getValueDesc();

                        FoxProperty foxProperty = valuesProps.get(vd.getKey());
                        Object value = foxProperty != null ? foxProperty.getValue() : null;

                        if (unitConverter != null && vd.getUnit() != null) {
                            value = unitConverter.getValueFor(vd.getUnit(), Common.getValueAsType(value, vd.getType()));
                        }

                        // null values are only inserted if requested
                        if (value == null && !includeNullValues) {
                            continue;
                        }

                        vals.put(vd.getKey(), value);
                    }
                }
            }
            if (nodeDesc.getTemplateDescs() != null) {
                for (FoxTemplateDesc td : nodeDesc.getTemplateDescs()) {
                    if (td.getPropDescs() != null) {
                        for (FoxPropertyDesc pd : td.getPropDescs()) {
                            if (pd.getVisib() >= runlevel) {

                                FoxValueDesc vd = pd.getValueDesc();

                                FoxProperty foxProperty = valuesProps.get(vd.getKey());
                                Object value = foxProperty != null ? foxProperty.getValue() : null;

                                if (unitConverter != null && vd.getUnit() != null) {
                                    value = unitConverter.getValueFor(vd.getUnit(),
                                            Common.getValueAsType(value, vd.getType()));
                                }

                                // null values are only inserted if requested
                                if (value == null && !includeNullValues) {
                                    continue;
                                }

                                vals.put(vd.getKey(), value);
                            }
                        }
                    }
                }
            }
        }
        return vals;
    }

    /**
     * Returns all input values which are compatible with the given runlevel
     *
     * @param runlevel
     *            the user runlevel
     * @return a list of FoxValue elements containing value and description of
     *         each event
     */
    public List<FoxValue> getInputValueList(UnitConverter unitConverter, int runlevel) {
        // Unlike getInputValues, this list keeps duplicates: a key described both as own and by
        // the node appears twice. The runlevel is passed on to FoxUtils rather than checked here,
        // and every null it returns is dropped.
        List<FoxValue> vals = new ArrayList<>();

        synchronized (ownDescs) {
            if (ownDescs.inDescs != null) {
                for (FoxEventDesc ed : ownDescs.inDescs.values()) {
                    FoxValue val = FoxUtils.cloneFoxValueWithUnit(valuesIn.get(ed.getKey()), ed, unitConverter,
                            runlevel);
                    if (val != null) {
                        vals.add(val);
                    }
                }
            }
        }

        if (nodeDesc.getInDescs() != null) {
            for (FoxEventDesc ed : nodeDesc.getInDescs()) {
                FoxValue foxValue = valuesIn.get(ed.getKey());
                if (foxValue != null) {
                    FoxValue val = FoxUtils.cloneFoxValueWithUnit(valuesIn.get(ed.getKey()), ed, unitConverter,
                            runlevel);
                    if (val != null) {
                        vals.add(val);
                    }
                }
            }
        }

        if (nodeDesc.getTemplateDescs() != null) {
            for (FoxTemplateDesc td : nodeDesc.getTemplateDescs()) {
                if (td.getInDescs() != null) {
                    for (FoxEventDesc ed : td.getInDescs()) {
                        FoxValue val = FoxUtils.cloneFoxValueWithUnit(valuesIn.get(ed.getKey()), ed, unitConverter,
                                runlevel);
                        if (val != null) {
                            vals.add(val);
                        }
                    }
                }
            }
        }
        return vals;
    }

    /**
     * Returns all output values which are compatible with the given runlevel
     *
     * @param runlevel
     *            the user runlevel
     * @return a list of FoxValue elements containing value and description of
     *         each event
     */
    public List<FoxValue> getOutputValueList(UnitConverter unitConverter, int runlevel) {
        // The same rules as getInputValueList apply here to output values: duplicates are kept,
        // and runlevel filtering is left to FoxUtils.
        List<FoxValue> vals = new ArrayList<>();

        synchronized (ownDescs) {
            if (ownDescs.outDescs != null) {
                for (FoxEventDesc ed : ownDescs.outDescs.values()) {
                    FoxValue val = FoxUtils.cloneFoxValueWithUnit(valuesOut.get(ed.getKey()), ed, unitConverter,
                            runlevel);
                    if (val != null) {
                        vals.add(val);
                    }
                }
            }
        }

        if (nodeDesc.getOutDescs() != null) {
            for (FoxEventDesc ed : nodeDesc.getOutDescs()) {
                FoxValue foxValue = valuesOut.get(ed.getKey());
                if (foxValue != null) {
                    FoxValue val = FoxUtils.cloneFoxValueWithUnit(valuesOut.get(ed.getKey()), ed, unitConverter,
                            runlevel);
                    if (val != null) {
                        vals.add(val);
                    }
                }
            }
        }

        if (nodeDesc.getTemplateDescs() != null) {
            for (FoxTemplateDesc td : nodeDesc.getTemplateDescs()) {
                if (td.getOutDescs() != null) {
                    for (FoxEventDesc ed : td.getOutDescs()) {
                        FoxValue val = FoxUtils.cloneFoxValueWithUnit(valuesOut.get(ed.getKey()), ed, unitConverter,
                                runlevel);
                        if (val != null) {
                            vals.add(val);
                        }
                    }
                }
            }
        }
        return vals;
    }

    /* package for internal usage */
    public FoxNodeDesc getNodeDesc() {
        return nodeDesc;
    }

    public void setNodeDesc(FoxNodeDesc nodeDesc) {
        this.nodeDesc = nodeDesc;
    }

    /* returns own FoxEventDesc elements */
    public Collection<FoxEventDesc> getOwnInDescs() {
        // Returns null, not an empty collection, when no own input descriptions are set. The
        // result is a read-only view of the current map. Because setOwnDescs replaces the map
        // instead of changing it, a view taken earlier keeps showing the previous descriptions.
        synchronized (ownDescs) {
            if (ownDescs.inDescs != null) {
                Collection<FoxEventDesc> descs = ownDescs.inDescs.values();
                if (descs != null) {
                    return Collections.unmodifiableCollection(descs);
                }
            }
            return null;
        }
    }

    /* returns own FoxEventDesc elements */
    public Collection<FoxEventDesc> getOwnOutDescs() {
        // Returns null when no own output descriptions are set. The view goes stale once
        // setOwnDescs replaces the map.
        synchronized (ownDescs) {
            if (ownDescs.outDescs != null) {
                Collection<FoxEventDesc> descs = ownDescs.outDescs.values();
                if (descs != null) {
                    return Collections.unmodifiableCollection(descs);
                }
            }
            return null;
        }
    }

    /* adds own FoxEventDesc and FoxPropertyDesc elements */
    protected void setOwnDescs(List<FoxEventDesc> inDescs, List<FoxEventDesc> outDescs,
            List<FoxPropertyDesc> propDescs) {
        LinkedHashMap<String, FoxEventDesc> in = null;
        LinkedHashMap<String, FoxEventDesc> out = null;
        LinkedHashMap<String, FoxPropertyDesc> props = null;

        if (inDescs != null && !inDescs.isEmpty()) {
            in = new LinkedHashMap<>();
            for (FoxEventDesc ed : inDescs) {
                // A duplicate key replaces the earlier description but keeps the position of the
                // first one in iteration order.
                in.put(ed.getKey(), ed);
            }
        }

        if (outDescs != null && !outDescs.isEmpty()) {
            out = new LinkedHashMap<>();
            for (FoxEventDesc ed : outDescs) {
                out.put(ed.getKey(), ed);
            }
        }

        if (propDescs != null && !propDescs.isEmpty()) {
            props = new LinkedHashMap<>();
            for (FoxPropertyDesc pd : propDescs) {
                String key = pd.getValueDesc().getKey();
                props.put(key, pd);

                // correct types of the existing values
                FoxProperty p = valuesProps.get(key);
                // Values stored before the descriptions changed are converted in place to the
                // newly declared type. Values of keys that are no longer described are left as
                // they are.
                if (p != null) {
                    Object v = Common.getValueAsType(p.getValue(), pd.getValueDesc().getType());
                    p.setValue(v);
                }
            }
        }

        // The three maps are built outside the lock and swapped in together, so a reader holding
        // the lock sees either the old set or the new set, never a mix. A null or empty input list
        // leaves the matching map null, meaning no own descriptions of that kind.
        synchronized (ownDescs) {
            ownDescs.inDescs = in;
            ownDescs.outDescs = out;
            ownDescs.propDescs = props;
        }

        // fire changed
        FoxChangesFactory.getInstance().fireSingleNodeDescChanged(this, inDescs, outDescs, propDescs);

        // set default values
        if (propDescs != null && !propDescs.isEmpty()) {
            // Defaults are applied only after the new descriptions are published. setProperty with
            // change firing looks up the property description, and for a key described only here
            // that lookup needs the swapped-in maps. Each default also fires a property change and
            // raises the configuration version.
            for (FoxPropertyDesc pd : propDescs) {
                String defVal = pd.getValueDesc().getDefVal();
                String key = pd.getValueDesc().getKey();
                FoxProperty p = valuesProps.get(key);
                // if no value is set and a default value exists -> set default
                // value
                if (p == null && defVal != null && !defVal.isEmpty()) {
                    // A stored FoxProperty whose value is null counts as set and keeps its null.
                    // An empty default string counts as no default.
                    p = new FoxProperty(key);
                    Object v = Common.getValueAsType(defVal, pd.getValueDesc().getType());
                    p.setValue(v);
                    this.setProperty(p, true);
                }
            }
        }
    }

    /* returns own FoxPropertyDesc elements */
    public Collection<FoxPropertyDesc> getOwnPropDescs() {
        // Returns null when no own property descriptions are set. The view goes stale once
        // setOwnDescs replaces the map.
        synchronized (ownDescs) {
            if (ownDescs.propDescs != null) {
                Collection<FoxPropertyDesc> descs = ownDescs.propDescs.values();
                if (descs != null) {
                    return Collections.unmodifiableCollection(descs);
                }
            }
            return null;
        }
    }

    /**
     * Returns the description of the event including the value descriptions for
     *
     * @param key
     *            the key of the event the value should belong to
     * @return FoxEventDesc
     */
    public FoxEventDesc getOutEventDesc(String key) {
        FoxEventDesc ed;
        // A node description takes precedence over an own one with the same key; the result is
        // null when neither knows the key. nodeDesc must be set.
        ed = nodeDesc.getOutDesc(key);
        if (ed != null) {
            return ed;
        }

        synchronized (ownDescs) {
            if (ownDescs.outDescs != null) {
                ed = ownDescs.outDescs.get(key);
            }
        }
        return ed;
    }

    /**
     * Returns the description of the event including the value descriptions for
     *
     * @param key
     *            the key of the event the value should belong to
     * @return FoxEventDesc
     */
    public FoxEventDesc getInEventDesc(String key) {
        FoxEventDesc ed;
        // A node description takes precedence over an own one with the same key; the result is
        // null when neither knows the key. nodeDesc must be set.
        ed = nodeDesc.getInDesc(key);
        if (ed != null) {
            return ed;
        }

        synchronized (ownDescs) {
            if (ownDescs.inDescs != null) {
                ed = ownDescs.inDescs.get(key);
            }
        }
        return ed;
    }

    /* package for internal use */
    public FoxPropertyDesc getPropertyDesc(String key) {
        // A node description takes precedence over an own one. nodeDesc must be set, and
        // setProperty relies on this lookup whenever it fires a change.
        FoxPropertyDesc pd = nodeDesc.getPropertyDesc(key);
        if (pd != null) {
            return pd;
        }
        synchronized (ownDescs) {
            if (ownDescs.propDescs != null) {
                return ownDescs.propDescs.get(key);
            }
            return null;
        }
    }

    /* package for internal use */
    public void incomingPropertyMethod(FoxProperty foxProperty, FoxValueDesc valueDesc) {
        // The property handler name is "onProperty" plus the property key, lowercased and matched
        // case-insensitively. Only one-parameter methods are invoked, with the raw stored value
        // and no type conversion.
        String mName = "onProperty" + foxProperty.getKey();
        mName = mName.toLowerCase();

        Class<? extends FoxNode> cl = this.getClass();
        Method[] methods = cl.getMethods();
        boolean found = false;
        try {
            for (Method m : methods) {
                if (mName.equals(m.getName().toLowerCase())) {
                    found = true;
                    if (m.getParameterTypes().length == 1) {
                        if (foxProperty.getValue() != null) {
                            logger.debug("valueClass:{}, methodClass:{}", foxProperty.getValue(),
                                    m.getParameterTypes()[0]);
                        } else {
                            logger.debug("val==null, methodClass:{}", m.getParameterTypes()[0]);
                        }
                        m.invoke(this, foxProperty.getValue());
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            logger.error("onProperty Method ({}) failed", mName, e.getCause());
            // Unlike incomingEventMethod, the first failing handler aborts the loop, so later
            // matching overloads are not invoked.
            throw new IllegalStateException("onProperty Method (" + mName + ") failed", e.getCause());
        } finally {
            // This also runs when a handler failed; found is already true then, so no warning is
            // added on top of the error.
            if (!found) {
                logger.warn("no onProperty Method ({}) found", mName);
            }
        }
    }

    /* package for internal use */
    protected void incomingEventMethod(FoxEvent event, FoxEventDesc ed, FoxValue value, String sessionId) {
        // The handler name is "on" plus the event key, lowercased and compared with each public
        // method name, also lowercased, so "onTemp", "ontemp" and "ONTEMP" all match key "temp".
        // Every matching overload is tried in turn, not just the first one.
        String mName = "on" + event.getKey();
        mName = mName.toLowerCase();
        Class<? extends FoxNode> cl = this.getClass();
        Method[] methods = cl.getMethods();
        boolean found = false;
        InvocationTargetException failure = null;

        /* SEARCH METHOD */
        for (Method m : methods) {
            try {
                if (mName.equals(m.getName().toLowerCase())) {
                    found = true;
                    // An event without value descriptions only reaches handlers with no
                    // parameters. Matching methods that take parameters are skipped silently, and
                    // they still count as found, so no warning is logged for them.
                    if (ed.getValueDescs() == null) {
                        // no parameter description -> no parameters allowed
                        if (m.getParameterTypes() == null || m.getParameterTypes().length == 0) {
                            logger.debug("call: {}()", m.getName());
                            m.invoke(this);
                        }
                    } else {
                        // look for FoxEvent parameter
                        if (m.getParameterTypes().length == 1) {
                            // A single FoxEvent parameter takes precedence: such a handler
                            // receives the whole event, and the continue skips the count check
                            // below. For an event with exactly one value description, a
                            // one-parameter handler of any other type falls through to the count
                            // match instead.
                            if (FoxEvent.class.equals(m.getParameterTypes()[0])) {
                                m.invoke(this, event);
                                continue;
                            }
                        }

                        // search valueDesc keys that match the number of
                        // parameters
                        if (m.getParameterTypes().length == ed.getValueDescs().size()) {
                            Object[] params = new Object[ed.getValueDescs().size()];

                            int paramIndex = 0;
                            for (FoxValueDesc vd : ed.getValueDescs()) {
                                Object val = value != null ? value.getValue(vd.getKey()) : null;

                                params[paramIndex] = val;
                                if (val != null) {
                                    logger.trace("valueClass:{}, methodClass:{}", val.getClass(),
                                            m.getParameterTypes()[paramIndex]);
                                } else {
                                    logger.trace("valueClass: null, methodClass:{}", m.getParameterTypes()[paramIndex]);
                                }
                                paramIndex++;
                            }

                            /* CALL METHOD */
                            try {
                                // The session id is visible through getRequestedSessionId only for
                                // the duration of this call; the finally resets it to null even
                                // when the handler throws. The no-parameter and FoxEvent handlers
                                // above run without it being set.
                                this.reqSessionId = sessionId;
                                m.invoke(this, params);
                            } catch (IllegalArgumentException e) {
                                logger.warn("Parameters missing: {}", e.getMessage());
                            } finally {
                                this.reqSessionId = null;
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                logger.error("Method ({}(...)) failed", mName, e.getCause());
                // A failing handler does not stop the loop, so the remaining overloads still run.
                // Only the last failure is kept, and it is rethrown after the loop with its cause
                // unwrapped.
                failure = e;
            }
        }

        if (!found) {
            logger.warn("no Method ({}(...)) found", mName);
        }
        if (failure != null) {
            throw new IllegalStateException("Method (" + mName + "(...)) failed", failure.getCause());
        }
    }

    /**
     * Non-null only inside an event handler that incomingEventMethod invoked with value
     * parameters. It is null at any other time, including in handlers that take a FoxEvent or no
     * parameters.
     */
    protected String getRequestedSessionId() {
        return reqSessionId;
    }

    /**
     * Creates a template event object for the output event
     *
     * @param key
     *            the key of the event to create the template for
     * @return template FoxEvent object
     *
     */
    protected FoxEvent createOutputEvent(String key) {
        FoxEvent event = new FoxEvent(key);
        event.setTimestamp(System.currentTimeMillis());
        event.setSource(this);
        // Each event gets its own empty FoxValue keyed like the event. The timestamp is taken at
        // creation, not at dispatch.
        event.setValue(new FoxValue(key));
        return event;
    }

    /**
     * Creates a template event object for the output event filled with the
     * given value
     *
     * @param key
     *            the key of the event to create the template for
     * @param value
     *            the FoxValue object
     *
     */
    protected FoxEvent createOutputEvent(String key, FoxValue value) {
        FoxEvent event = createOutputEvent(key);
        event.setValue(value);
        return event;
    }

    /**
     * Sends an event for the given event key with an empty value that will
     * transmit the output event to all connected input events
     *
     * @param key
     *            the key of the event to send
     *
     */
    protected void sendOutputEvent(String key) {
        // The empty value also replaces the stored output for this key.
        FoxEvent event = createOutputEvent(key);
        sendOutput(event);
    }

    /**
     * Sends an event for the given event key with the given value that will
     * transmit the output event to all connected input events
     *
     * @param key
     *            the key of the event to send
     * @param value
     *            the default representation of the value
     *
     */
    protected void sendOutputEvent(String key, Object value) {
        FoxValue foxValue = new FoxValue(key, value);
        FoxEvent event = createOutputEvent(key, foxValue);
        sendOutput(event);
    }

    /**
     * Sends an event filled with the given FoxValue object, key is directly
     * read from the object
     *
     * @param foxValue
     *            the FoxValue object with the event key
     */
    protected void sendOutput(FoxValue foxValue) {
        FoxEvent event = createOutputEvent(foxValue.getKey(), foxValue);
        sendOutput(event);
    }

    /**
     * Sends the given FoxEvent object to all connected nodes
     *
     * @param event
     *            the FoxEvent object with the event key and the FoxValue object
     *            inside
     */
    protected void sendOutput(FoxEvent event) {
        this.sendOutput(event, null);
    }

    /**
     * Stores the value of the given FoxEvent as output and dispatches the event
     *
     * @param event
     *            the FoxEvent object with the event key and the FoxValue object
     *            inside
     * @param sessionId
     *            the session id passed on to the event dispatcher, may be null
     */
    protected void sendOutput(FoxEvent event, String sessionId) {
        FoxValue value = event.getValue();
        // The output is stored under the value's key, which may differ from the event key when
        // createOutputEvent(key, value) was given a value with another key. The value is stored
        // before dispatch, and the event must carry a non-null value.
        setOutput(value.getKey(), value);
        FoxCoreService.getInstance().getEventManager().dispatchEvent(event, sessionId);
    }

    /**
     * Set (directly) an output value. No event will be dispatched.
     *
     * @param key
     *            the key of the output to field
     * @param value
     *            FoxValue object
     */
    protected void setOutput(final String key, FoxValue value) {
        // ConcurrentHashMap rejects null keys and values, so a null value throws here instead of
        // clearing the output.
        valuesOut.put(key, value);
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null value throws here instead of
     * clearing the input.
     */
    protected void setInput(final String key, FoxValue value) {
        valuesIn.put(key, value);
    }

    /* package for internal use, usually a direct value setter makes no sense */
    public void setProperty(FoxProperty property, boolean fireChangeEvent) {
        // set value
        valuesProps.put(property.getKey(), property);
        // When firing, the key must have a property description, and the value is already stored
        // by the time it is looked up. The configuration version is raised on every call, also
        // when no change is fired.
        if (fireChangeEvent) {
            // fire changes
            FoxChangesFactory.getInstance().fireFoxPropertyChanged(this, property.getKey(), property.getValue(),
                    this.getPropertyDesc(property.getKey()).getValueDesc());
        }
        FoxCoreService.getInstance().getFoxConfiguration().increaseVersion();
    }

    /**
     * This always fires a change event, so the key must have a property description.
     */
    public void setProperty(String key, Object value) {
        this.setProperty(new FoxProperty(key, value), true);
    }

    /**
     * Get a property value, an empty one if none is set
     *
     * @param key
     *            the key of the property
     * @return FoxProperty object
     */
    public FoxProperty getProperty(String key) {
        // Never returns null. For a missing key, a fresh empty FoxProperty is returned that is not
        // stored, so changing it has no effect on the node.
        FoxProperty val = valuesProps.get(key);
        if (val == null) {
            val = new FoxProperty(key);
        }
        return val;
    }

    /**
     * Get an input value, an empty one if none is set
     *
     * @param key
     *            the key of the input value
     * @return FoxValue object
     */
    public FoxValue getInputValue(String key) {
        // Never returns null. A fresh empty value for a missing key is not stored in the node.
        FoxValue val = valuesIn.get(key);
        if (val == null) {
            val = new FoxValue(key);
        }
        return val;
    }

    /**
     * Get an output value, an empty one if none is set
     *
     * @param key
     *            the key of the output value
     * @return FoxValue object
     */
    public FoxValue getOutputValue(String key) {
        // Never returns null. A fresh empty value for a missing key is not stored in the node.
        FoxValue val = valuesOut.get(key);
        if (val == null) {
            val = new FoxValue(key);
        }
        return val;
    }

    /**
     * Returns all available out descriptions
     *
     * @return list of FoxEventDesc objects
     */
    public List<FoxEventDesc> getAllOutDescs() {
        // Descriptions are concatenated, own first, without removing duplicates. nodeDesc must be
        // set here, unlike in getAllInDescs and getAllPropDescs.
        List<FoxEventDesc> eds = new ArrayList<>();

        synchronized (ownDescs) {
            if (ownDescs.outDescs != null) {
                for (FoxEventDesc ed : ownDescs.outDescs.values()) {
                    eds.add(ed);
                }
            }
        }

        if (nodeDesc.getOutDescs() != null) {
            for (FoxEventDesc ed : nodeDesc.getOutDescs()) {
                eds.add(ed);
            }
        }
        if (nodeDesc.getTemplateDescs() != null) {
            for (FoxTemplateDesc td : nodeDesc.getTemplateDescs()) {
                if (td.getOutDescs() != null) {
                    for (FoxEventDesc ed : td.getOutDescs()) {
                        eds.add(ed);
                    }
                }
            }
        }
        return eds;
    }

    /**
     * Returns all available in descriptions
     *
     * @return list of FoxEventDesc objects
     */
    public List<FoxEventDesc> getAllInDescs() {
        List<FoxEventDesc> eds = new ArrayList<>();

        synchronized (ownDescs) {
            if (ownDescs.inDescs != null) {
                for (FoxEventDesc ed : ownDescs.inDescs.values()) {
                    eds.add(ed);
                }
            }
        }

        // Without a node description, only own input descriptions are returned.
        if (nodeDesc != null) {
            if (nodeDesc.getInDescs() != null) {
                for (FoxEventDesc ed : nodeDesc.getInDescs()) {
                    eds.add(ed);
                }
            }
            if (nodeDesc.getTemplateDescs() != null) {
                for (FoxTemplateDesc td : nodeDesc.getTemplateDescs()) {
                    if (td.getInDescs() != null) {
                        for (FoxEventDesc ed : td.getInDescs()) {
                            eds.add(ed);
                        }
                    }
                }
            }
        }
        return eds;
    }

    /**
     * Returns all available property descriptions
     *
     * @return list of FoxPropertyDesc objects
     */
    public List<FoxPropertyDesc> getAllPropDescs() {
        List<FoxPropertyDesc> pds = new ArrayList<>();

        synchronized (ownDescs) {
            if (ownDescs.propDescs != null) {
                for (FoxPropertyDesc ed : ownDescs.propDescs.values()) {
                    pds.add(ed);
                }
            }
        }

        // Without a node description, only own property descriptions are returned. Duplicates are
        // kept.
        if (nodeDesc != null) {
            if (nodeDesc.getPropDescs() != null) {
                for (FoxPropertyDesc ed : nodeDesc.getPropDescs()) {
                    pds.add(ed);
                }
            }
            if (nodeDesc.getTemplateDescs() != null) {
                for (FoxTemplateDesc td : nodeDesc.getTemplateDescs()) {
                    if (td.getPropDescs() != null) {
                        for (FoxPropertyDesc ed : td.getPropDescs()) {
                            pds.add(ed);
                        }
                    }
                }
            }
        }
        return pds;
    }

    /**
     * Handles a synchronous event posted with sendSyncEvent. Should be
     * overridden by the implementing class.
     *
     * @param id
     *            the request id
     * @param load
     *            object send from the request as parameter
     */
    public void syncEvent(int id, Object load) {
        // The default only prints to standard output, so sendSyncEvent on a node without an
        // override has no other effect.
        System.out.println(
                "syncEvent called with id:" + id + " - this method should be overridden by the implementaion class, object:" + load);
    }

    /**
     * Posts a synchronous event for this node to the event manager, which
     * leads to a later call of syncEvent.
     *
     * @param id
     *            a request id to identify different requests
     * @param load
     *            load object send from the request as parameter
     */
    protected void sendSyncEvent(int id, Object load) {
        FoxCoreService.getInstance().getEventManager().sendSyncEvent(this, id, load);
    }

    /**
     * Handles a synchronous request. Returns null unless overridden.
     *
     * @param id
     *            the request id
     * @param load
     *            object send from the request as parameter
     */
    public Object syncRequest(int id, Object load) {
        // The default returns null, so callers must accept a null result.
        return null;
    }

    /**
     * This method will be called by timers if added
     *
     * @param loadId
     *            the id the timer was registered with
     */
    public void tick(int loadId) {
        // The default only prints to standard output, so timers on a node without an override do
        // nothing else.
        System.out.println(
                "Ticker called with id:" + loadId + " - this method should be overridden by the implementaion class");
    }

    /**
     * Creates a one time tick timer
     *
     * @param delay_ms
     *            until the tick will be called.
     * @param loadId
     *            will be send to the called tick method.
     * @param prioritized
     *            whether the tick is prioritized.
     */
    protected void tickOneTime(long delay_ms, int loadId, boolean prioritized) {
        FoxCoreService.getInstance().getEventManager().tickOneTime(this, delay_ms, loadId, prioritized);
    }

    /**
     * Creates a periodic timer
     *
     * @param init_delay_ms
     *            delay before the first tick
     * @param period_ms
     *            period between two ticks
     * @param loadId
     *            will be send to the called tick method.
     * @param prioritized
     *            whether the tick is prioritized.
     */
    protected void tickFrequently(long init_delay_ms, long period_ms, int loadId, boolean prioritized) {
        FoxCoreService.getInstance().getEventManager().tickFrequently(this, init_delay_ms, period_ms, loadId,
                prioritized);
    }

    /**
     * Creates a periodic timer
     *
     * @param period_ms
     *            period between two consecutive ticks
     * @param loadId
     *            will be send to the called tick method.
     * @param prioritized
     *            whether the tick is prioritized.
     */
    protected void tickFrequently(long period_ms, int loadId, boolean prioritized) {
        FoxCoreService.getInstance().getEventManager().tickFrequently(this, period_ms, loadId, prioritized);
    }

    /**
     * Clears all periodic and single timers for this node
     *
     */
    protected void removeAllTickers() {
        FoxCoreService.getInstance().getEventManager().removeAllTickers(this);
    }

    /**
     * Cancels a timer with the given id
     *
     * @param loadId
     *            id of the ticker
     */
    protected void removeTicker(int loadId) {
        FoxCoreService.getInstance().getEventManager().removeTicker(this, loadId);
    }

    /**
     * checks if a timer with the given id is pending
     *
     * @param loadId
     *            id of the ticker
     * @return boolean true or false
     */
    protected boolean isTickerActive(int loadId) {
        return FoxCoreService.getInstance().getEventManager().isTickerActive(this, loadId);
    }

    @Override
    public String toString() {
        // String.valueOf keeps a null id printable as "null".
        return String.valueOf(this.getId()) + ":" + this.getName() + ", class:" + this.getClass();
    }

    public NodeStruct getStruct() {
        return struct;
    }

    public void setStruct(NodeStruct struct) {
        this.struct = struct;
    }


    /* Convenient implicit property access */

    /**
     * Returns the current property value
     * @param key
     * @return Object
     */
    protected Object property(String key) {
        return this.getProperty(key).getValue();
    }

    /**
     * Returns the current (last) input value
     * @param key
     * @return Object
     */
    protected Object input(String key) {
        FoxValue val = this.getInputValue(key);
        return val != null ? val.getValue() : null;
    }

    /**
     * Returns the current (last) output value
     * @param key
     * @return Object
     */
    protected Object output(String key) {
        FoxValue val = this.getOutputValue(key);
        return val != null ? val.getValue() : null;
    }

    /**
     * Returns a sub value of the current (last) input value
     * @param key
     * @param sub
     * @return Object
     */
    protected Object input(String key, String sub) {
        FoxValue val = this.getInputValue(key);
        return val != null ? val.getValue(sub) : null;
    }

    /**
     * Returns a sub value of the current (last) output value
     * @param key
     * @param sub
     * @return Object
     */
    protected Object output(String key, String sub) {
        FoxValue val = this.getOutputValue(key);
        return val != null ? val.getValue(sub) : null;
    }



    /* Convenient value convert methods */

    protected boolean getBoolean(Object value) {
        return Common.getAsBoolean(value);
    }

    protected int getInt(Object value) {
        return Common.getAsInteger(value);
    }

    protected float getFloat(Object value) {
        return Common.getAsFloat(value);
    }

    protected double getDouble(Object value) {
        return Common.getAsDouble(value);
    }

    protected String getString(Object value) {
        return Common.getAsString(value);
    }

    protected byte[] getBytes(Object value) {
        return Common.getAsBytes(value);
    }

    protected int getEnum(Object value) {
        // Enum values are carried as plain integers.
        return Common.getAsInteger(value);
    }

    protected int getTristate(Object value) {
        // Tristate values are carried as plain integers.
        return Common.getAsInteger(value);
    }

    protected long getLong(Object value) {
        return Common.getAsLong(value);
    }

}
