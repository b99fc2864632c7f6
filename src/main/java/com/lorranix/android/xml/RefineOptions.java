/*
 * Models one refine control read from XML attributes, with its options held as a list of
 * RefineOption entries. Lookups walk that list in order, either by value compared without regard
 * to case or by the selected flag. They return either the position or the option itself, and the
 * first hit wins when several match.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Class for Refine Model
 * 
 */
@Root(strict=false)
public class RefineOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "input", required=false)
	private String inputType;

	@Attribute(name = "label", required=false)
	private String label;

	@Attribute(name = "name", required=false)
	private String name;

	/**
	 * Inline list of refineOption elements. Being optional, it stays null when none are present,
	 * which each lookup checks first.
	 */
	@ElementList(name="refineOption", required=false, inline=true)
	private List<RefineOption> refineOptionList;

	@Attribute(name = "type", required=false)
	private String type;

    /**
     *  Index of the item of RefineOptionList whose value matches the key, or -1
     */
	public int getIndexForKey(String key){
	    // Returns -1 for a missing list and for a null or empty key. For example, key "Price"
	    // matches an option whose value is "price".
	    if(refineOptionList == null) return -1;

        if(key != null && key.length() >= 1){
            int optsSize = refineOptionList.size();

            for(int i=0;i<optsSize;i++){
                RefineOption refOpt = refineOptionList.get(i);
                String value = refOpt.getValue();
                // equalsIgnoreCase returns false for a null value, so options without a value
                // never match.
                if(key.equalsIgnoreCase(value)) return i;
            }
        }
        return -1;
	}

	/**
	 * @return the inputType
	 */
	public String getInputType() {
		return inputType;
	}

	public String getLabel() {
		return label;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the refineOptionList
	 */
	public List<RefineOption> getRefineOptionList() {
		return refineOptionList;
	}

    /**
     * Returns the position of the first option whose isSelected is true, or -1 when none is
     * selected or the list is absent. Any further selected options are ignored.
     */
    public int getSelectedIndex(){
        if(refineOptionList == null) return -1;
        int optsSize = refineOptionList.size();

        for(int i=0;i<optsSize;i++){
            RefineOption refOpt = refineOptionList.get(i);
            if(refOpt.isSelected()) return i;
        }
        return -1;
    }

    /**
     * Runs the same search as getIndexForKey but returns the matching option instead of its index,
     * or null when nothing matches.
     */
    public RefineOption getSelectedRefineForKey(String key){
        if(refineOptionList == null) return null;
        RefineOption refOpt = null;

        if(key != null && key.length() >= 1){
            int optsSize = refineOptionList.size();

            for(int i=0;i<optsSize;i++){
                refOpt = refineOptionList.get(i);
                String value = refOpt.getValue();
                if(key.equalsIgnoreCase(value)) return refOpt;
            }
        }
        return null;
    }

    /**
     * Returns Selected ListItem Of RefineOptionList
     */
    public RefineOption getSelectedRefineValue(){
        // Returns the first selected option, or null when there is none. It agrees with
        // getSelectedIndex for the same list.
        if(refineOptionList == null) return null;
        int optsSize = refineOptionList.size();
        RefineOption refOpt = null;

        for(int i=0;i<optsSize;i++){
            refOpt = refineOptionList.get(i);
            if(refOpt.isSelected()) return refOpt;
        }
        return null;
    }

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param inputType the inputType to set
	 */
	public void setInputType(String inputType) {
		this.inputType = inputType;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param aName the name to set
	 */
	public void setName(String aName) {
		this.name = aName;
	}

	/**
	 * @param refineOptionList the refineOptionList to set
	 */
	public void setRefineOptionList(List<RefineOption> refineOptionList) {
		this.refineOptionList = refineOptionList;
	}

	/**
	 * @param aType the type to set
	 */
	public void setType(String aType) {
		this.type = aType;
	}
}
