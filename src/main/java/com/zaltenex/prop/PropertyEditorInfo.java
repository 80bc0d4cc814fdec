/*
 * Describes how one property is offered in a property editor, either from a PropertyEditorSetup
 * keyed by the definition name or from an annotation's parameters under a fixed "custom" group.
 * createControls builds a fresh editor entry of the same class as editProperty for each node and
 * wires its controls into the holder, label and node. If that fails, it replaces the client area
 * with an explanatory label. The static helpers check names against a collection and pair each
 * usable item with the containers it edits, for one document root or for several roots edited
 * together. copyForParent yields a clone that differs only in its parent container name.
 */
package com.zaltenex.prop;

import com.zaltenex.Activator;
import com.zaltenex.java.parser.type.IzAnnotation;
import com.zaltenex.prop.editor.BoolPropEditor;
import com.zaltenex.prop.editor.IEntryValidator;
import com.zaltenex.prop.editor.IntPropEditor;
import com.zaltenex.prop.editor.StringPropEditor;
import com.zaltenex.prop.editor.ValuePropEditor;
import com.zaltenex.prop.group.IGroupTextFormatter;
import com.galvedor.ILog;
import com.galvedor.api.vs.JavaActorParam;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Property editing descriptor.
 */
public class PropertyEditorInfo
implements Cloneable 
{
    public final String               propertyName;
    
    public final String               definitionName;
    
    public final Atom                 atom;
    
    /**
     * Name of the container under the document root that holds this property; null means the root
     * itself, as getCombinedPropertyEditorInfos treats it.
     */
    private final String                        parentProperty;
    public final PropertyEditorInfoOptions     options;
    public final String                        textPrompt;
    public final String                        toolTipText;
    public final String                        group;
    public final String                        groupTextPrompt;
    public final String                        groupToolTipText;
    public final Class<GProp<?>>               propertyClass;
    public final String                        defaultPropertyValue;
    /**
     * Acts as a prototype: createControls instantiates a new object of this class through its
     * no-argument constructor for every node, so that class needs an accessible one.
     */
    public final IEditedPropertyEntry<?, ?>    editProperty;
    public final String[]                      editOptions;
    public final IEntryValidator                                    validator;
    public final IGroupTextFormatter                                groupFormatter;
    public final PropertyEditorSetup            setup;
    public final boolean                        isPrivate;
    
    /**
     * Set only on clones made by copyForParent; while null, getParentPropertyName falls back to
     * parentProperty.
     */
    private String      parentPropertyOverride;
    
    public PropertyEditorInfo(PropertyEditorSetup p_setup, String p_propertyName, String p_definitionName, PropertyEditorInfoOptions p_options)
    {
        propertyName = p_propertyName;
        definitionName = p_definitionName;
        options = p_options;
        setup = p_setup;
        
        parentProperty         = setup.getParentProperty( definitionName );
        textPrompt             = setup.getTextPrompt( definitionName );
        toolTipText            = setup.getToolTipText( definitionName );
        group                  = setup.getGroup( definitionName );
        // These three lookups are keyed on the group read just above, so they must come after it.
        groupTextPrompt        = setup.getGroupTextPrompt( group );
        groupToolTipText       = setup.getGroupToolTipText( group );
        groupFormatter         = setup.getGroupFormatter( group );
        propertyClass          = setup.getPropertyClass( definitionName );
        defaultPropertyValue   = setup.getDefaultPropertyValue( definitionName );
        editProperty           = setup.getEditProperty( definitionName );
        editOptions            = setup.getEditOptions( definitionName );
        validator              = setup.getValidator( definitionName );
        isPrivate              = setup.getPrivate( definitionName );
        
        // Special names get a null atom, which createControls then hands to the entry unchanged.
        atom = isSpecial() ? null : Atom.get(p_propertyName);
                
    }
      
    /**
     * Builds the item from annotation parameters: the name is required and serves as both property
     * and definition name, and options stay null, which makes the multi-root
     * getCombinedPropertyEditorInfos skip it.
     */
    public PropertyEditorInfo( IzAnnotation p_annotation )
    throws IllegalArgumentException, ParseException
    {
        String name = p_annotation.getParam("name");
        if (name==null)
            throw new IllegalArgumentException("Missing 'name'");
        
        definitionName = name;
        propertyName = name;
        this.options = null;
        setup = Activator.setupVS;
        
        // Only the parent container still comes from the global setup, looked up by the annotation
        // name.
        parentProperty         = setup.getParentProperty( definitionName );
        
        textPrompt             = p_annotation.getParam("prompt","");
        toolTipText            = p_annotation.getParam("tooltip","");
        group                  = "custom";
        groupTextPrompt        = "Custom settings";
        groupToolTipText       = "Custom settings for the Java Class as specified with @JavaActorParam annotation";
        groupFormatter         = null;

        validator              = null;
        isPrivate              = false;

        atom = Atom.get(propertyName);
        
        String defaultInputValue = p_annotation.getParam("defaultInput","");
        String typeName = p_annotation.getParam("type");
        // For example "final Integer" keeps only "Integer"; a name without a space is used as is.
        int pos = typeName.lastIndexOf(' ');
        if (pos>0)
            typeName = typeName.substring(pos+1); // keep only the part after the last space
        
        // Enum valueOf throws IllegalArgumentException when no constant matches, and that reaches
        // the caller as the constructor declares.
        JavaActorParam.Type type = JavaActorParam.Type.valueOf(typeName);
        if (type==null)
            throw new IllegalArgumentException("Unknown type");
        
        propertyClass = type.propertyClass;
        
        
        IEditedPropertyEntry<?, ?> editProperty = null;
        String[] editOptions = null;
        // Boolean, String and Integer get dedicated editors with no edit options and keep the raw
        // default input; every other type falls through to the value editor.
        switch (type)
        {
            case Boolean:
                editProperty = new BoolPropEditor();
                break;
                
            case String:
                editProperty = new StringPropEditor();
                break;
                
            case Integer:
                editProperty = new IntPropEditor();
                break;
                
            default:
                // All other types are edited as values
                editProperty = new ValuePropEditor();
                
                // When the annotation omits allowNull it counts as "true", so the value editor
                // accepts null.
                if (Boolean.parseBoolean(p_annotation.getParam("allowNull","true")))
                    editOptions = new String[] { "allownull" };
                
                try
                {
                    // The parse result is discarded; the call only checks that the default input
                    // is valid for the value type.
                    type.valueType.valueObject.parse(defaultInputValue);
                }
                catch (Throwable t)
                {
                    // Any throwable from the parse replaces the default with the text of the value
                    // type's own created default, logged as a warning.
                    String def = type.valueType.createDefault().toString();
                    ILog.WARNING(getClass(), "Default value \""+defaultInputValue+"\" for type "+type.valueType.name()+", assuming default value \""+def+"\" instead (edit item '"+propertyName+"' = '"+textPrompt+"')");
                    defaultInputValue = def;
                }
                // The stored default carries the value type name as a prefix, for example type X
                // with input "abc" becomes "X=abc".
                defaultInputValue = type.valueType.name() + "="+defaultInputValue;
                break;
        }
        this.defaultPropertyValue   = defaultInputValue;
        this.editProperty = editProperty;
        this.editOptions = editOptions;
        
        
    }
      
    public PropertyEditorGroupInfo getGroupInfo()
    {
        return setup.getGroupInfo(group);
    }
    
    public String getParentPropertyName()
    {
        return parentPropertyOverride != null ? parentPropertyOverride : parentProperty;
    }
    
    /**
     * Shallow copy: every final field, including the editProperty prototype and the editOptions
     * array, is shared with the original; only the parent override differs. Because the class
     * implements Cloneable, the catch cannot be reached.
     */
    public PropertyEditorInfo copyForParent(String p_parentProperty)
    {
        try
        {
            PropertyEditorInfo item = (PropertyEditorInfo) super.clone();
            item.parentPropertyOverride = p_parentProperty;
            return item;
        }
        catch (CloneNotSupportedException t)
        {
            throw new InternalError("Shouldn't be",t);
        }
    }
    
    /**
     * Returns the created editor, or null when the entry produced none or an Exception was caught.
     * The node's editedEntry is assigned before the entry builds its controls so the failure path
     * can find and dispose it.
     */
    public MultiPropEditor createControls(PropertyEditor p_editor, Composite p_client, MultiPropEditorHolder p_holder, MultiPropLabel p_labelRight, DefinedButton p_button, PropertyEditor.Node p_node, PropCnr[] p_followNodes)
    {
        try
        {
            IEditedPropertyEntry<?, ?> entry = (IEditedPropertyEntry<?, ?>) editProperty.getClass().getDeclaredConstructor().newInstance();
            p_node.editedEntry = entry;
            
            MultiPropEditor item = entry.createControls(p_editor, this, editOptions, p_client, p_followNodes, atom, p_button);
            // Only a non-null editor is registered; the holder gets it first, then the label and
            // the editor complete their creation against each other and the node.
            if (item != null)
            {
                p_holder.add(item);
                p_labelRight.completeCreate(item, p_button);
                item.completeCreate(p_labelRight, p_node);
            }
            return item;
        }
        catch (Exception ex_e)
        {
            // Clears the node's entry and disposes it; a RuntimeException from dispose is
            // swallowed so the fallback label is still shown.
            IEditedPropertyEntry<?, ?> entry = p_node.editedEntry;
            p_node.editedEntry = null;
            if (entry !=null)
            {
                try
                {
                    entry.dispose();
                }
                catch (RuntimeException t)
                {
                }
            }
            ILog.WARNING(getClass(), "Cannot edit property '"+propertyName+"' (definition '"+definitionName+"'): the editor "+editProperty.getClass().getSimpleName()+" failed on its current value; containers = "+Arrays.toString(p_followNodes), ex_e);
            try
            {
                // Replace the editor controls with an informative label
                for (Control child : p_client.getChildren())
                    child.dispose();
                p_client.setLayout(new FillLayout());
                Label infoLabel = new Label(p_client,SWT.NONE);
                infoLabel.setText("(value cannot be edited: "+ex_e.getClass().getSimpleName() + " - see the log)");
                infoLabel.setToolTipText(String.valueOf(ex_e.getMessage()));
                p_client.layout(true);
                return null;
            }
            catch (RuntimeException x_ignore)
            {
                return null;
            }
        }   
        catch (Throwable t)
        {
                throw new InternalError("Error createControls for item propertName="+propertyName+", definitionName="+definitionName, t);
        }   
    }
    
    /**
     * Returns null when every name is present, including when p_names is empty; otherwise lists
     * the missing ones, e.g. names a, b, c with only b present give "missing property name: a,c".
     */
    static public String verifyPropertiesPresentInGroup(Collection<PropertyEditorInfo> p_items, String[] p_names)
    {
        String missingProperties = null;
        
        for (String name : p_names)
        {
            boolean found = false;
            for (PropertyEditorInfo item : p_items)
            {
                if (item.propertyName.equals(name))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                if (missingProperties==null)
                    missingProperties = "missing property name: "+name;
                else
                    missingProperties = missingProperties+ "," + name; 
            }
        }
        return missingProperties;
    }
    
    /**
     * False when either array or collection is empty; stops at the first name found.
     */
    static public boolean hasAtLeastOnePropertyInGroup(Collection<PropertyEditorInfo> p_items, String[] p_names)
    {
        for (String name : p_names)
        {
            for (PropertyEditorInfo item : p_items)
            {
                if (item.propertyName.equals(name))
                    return true;
            }
        }
        return false;
    }
  
    /**
     * Pairs each item with a single container: the root when it has no parent name, otherwise the
     * root's parent container, and items whose parent container is missing are dropped.
     */
    static public ArrayList<CreateItem> getCombinedPropertyEditorInfos(PropCnr p_docRoot, ArrayList<PropertyEditorInfo> p_items)
    {
        ArrayList<CreateItem> result = new ArrayList<CreateItem>();
        
        for (PropertyEditorInfo item : p_items)
        {
            PropCnr followNode = p_docRoot;
            String parent = item.getParentPropertyName();
            if (parent!=null)
            {            
                followNode = followNode.getProp(parent, PropCnr.class);
                if (followNode == null)
                    continue;
            }
            result.add(new CreateItem(item, new PropCnr[] {followNode}));
        }
        
        return result;
    }
    
    
    /**
     * Multi-root pairing: the first item list is the reference, and an item survives only if it is
     * not special, is marked multi-editable and has a matching item in every other list. Its
     * parent container must also exist under every root; e.g. with three roots and parent "x", the
     * result holds each root's "x" container in root order.
     */
    static public ArrayList<CreateItem> getCombinedPropertyEditorInfos(PropCnr[] p_docRoots, ArrayList<PropertyEditorInfo>[] p_itemCombos)
    {
        ArrayList<CreateItem> result = new ArrayList<CreateItem>();
        
        int count = p_docRoots.length;
                

        elemloop:
        for (PropertyEditorInfo item : p_itemCombos[0])
        {
            if (item.isSpecial())
                continue;
            
            if (item.options == null || !item.options.isMultiEditable)
                continue;
            
            // Counts down from count-1 to 1; list 0 is the reference list itself.
            for (int i=count; --i>0;) 
            {
                boolean hasMultiEdit = false;
                for (PropertyEditorInfo item2 : p_itemCombos[i])
                {
                    if (item.matchesMultiEdit(item2))
                    {
                        hasMultiEdit = true;
                        break;
                    }
                }
                if (!hasMultiEdit)
                    continue elemloop;
            }
            
            // For each node, we can edit this property. Get the follow nodes:
            
            PropCnr[] followNodes = p_docRoots.clone();
            for (int i=count; --i>=0;) 
            {
                String parent = item.getParentPropertyName();
                if (parent!=null)
                {                
                    PropCnr followNode = p_docRoots[i].getProp(parent, PropCnr.class);
                    // One root lacking the parent container drops the whole item, not just that
                    // root.
                    if (followNode == null)
                        continue elemloop;
                    followNodes[i] = followNode;
                }
            }
            result.add(new CreateItem(item, followNodes));
            
        }
        
        return result;
    }
    
    /**
     * Matching uses the definition name and multi-edit equality of the setups, not the property
     * name.
     */
    private boolean matchesMultiEdit(PropertyEditorInfo p_item2)
    {
        if (!definitionName.equals(p_item2.definitionName))
            return false;
        if (!setup.equalsMultiEdit(p_item2.setup))
            return false;
        return true;
    }
    
  
    public boolean isName()
    {
        return propertyName.equals("$");
    }
    
    /**
     * True for "$", which isName also detects, and for any name starting with '%'.
     */
    public boolean isSpecial()
    {
        char c = propertyName.charAt(0);
        
        if (c == '%'||propertyName.equals("$"))
            return true;
        else
            return false;
    }

    /**
     * Equality and hash use only the property name, so two entries for the same property with
     * different containers count as equal; the factor 71 keeps hashCode consistent with that.
     */
    static public class CreateItem
    {
        public final PropertyEditorInfo info;
        
        public final PropCnr[] containers;
        
        public CreateItem(PropertyEditorInfo p_item, PropCnr[] p_entry)
        {
            info = p_item;
            containers = p_entry;
        }
        
        @Override
        public boolean equals(Object p_other)
        {
            if (p_other instanceof CreateItem)
            {
                if (info.propertyName.equals(((CreateItem)p_other).info.propertyName))
                    return true;
                else
                    return false;
            }
            else
                return false;
        }
         
        @Override
        public int hashCode()
        {
            return info.propertyName.hashCode() * 71;
        }
    }


}
