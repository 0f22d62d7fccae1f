/*
 * Builds, once in the constructor, a registry of the report's formula fields, each with a name
 * string and its owner. The formulas come from the global formula fields, the property formulas of
 * areas and their nested components (scanned recursively), group direction, name and
 * specified-order formulas, formula default values of prompt fields, sort direction formulas, and
 * the fields returned by getSFField and getGFField. register fills four maps: formula to name,
 * name to formula, formula to its chain of owners, and formula to its innermost owner object. A
 * ReportException stops the scan and keeps whatever was already registered.
 */
package com.inet.report.formula.debug;

import com.inet.report.Area;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.DefaultValue;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.FormulaDefaultValue;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.PromptField;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SortField;
import com.inet.report.SpecifiedOrder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides names that identify the formulas in a report.
 */
public class FormulaFieldNames {

  /**
   * A specification of what report area a FormulaField belongs to.
   */
  public static class FormulaOwner {

    private ReportComponent component;

    private Group           group;

    private Field           field;

    /**
     * For areas and subcomponents this is the position among their siblings; for groups 0 is
     * direction, 1 is name and 2+k is order entry k; for prompt fields it is the default value
     * index.
     */
    private int             index;

    private FormulaOwner( ReportComponent component, int index ) {
      this.component = component;
      this.index = index;
    }

    private FormulaOwner( Group group, int index ) {
      this.group = group;
      this.index = index;
    }

    /**
     * The global formula fields use this constructor with a null field, giving an owner with all
     * three references null.
     */
    private FormulaOwner( Field field, int index ) {
      this.field = field;
      this.index = index;
    }

    /**
     * @return associated component or null.
     */
    public ReportComponent getComponent() {
      return component;
    }

    /**
     * Checks component, then group, then field; the result is null for the owner of a global
     * formula field.
     */
    private Object getOwner() {
      if( component != null ) {
        return component;
      }
      if( group != null ) {
        return group;
      }
      return field;
    }

    @Override
    public String toString() {
      if( component != null ) {
        return describeComponent( component, index );
      }
      if( field != null ) {
        return field.getRefName();
      }
      if( group != null ) {
        return group.getGroupNameField().getRefName();
      }
      // Reached when no owner reference is set, as for global formula fields.
      return super.toString();
    }
  }

  private Map<FormulaField, String>             formulaNames       = new HashMap<>();

  private Map<FormulaField, Object>             formulaOwners      = new HashMap<>();

  private Map<FormulaField, FormulaOwner[]>     formulaOwnerChains = new HashMap<>();

  private Map<String, FormulaField>             formulaFieldsByName = new HashMap<>();

  /**
   * Creates a new instance.
   * 
   * @param engine the engine instance to identify the formulas for.
   */
  public FormulaFieldNames( Engine engine ) {
    // Any ReportException here ends the whole scan.
    try {
      Fields fields = engine.getFields();

      // A failure among the global formula fields skips only the rest of that loop, and scanning
      // continues with the areas.
      try {
        fields = engine.getFields();
        for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
          // Formula 2 named "total" is registered as "formulafield2#total".
          String prefix = "formulafield" + i + "#";
          FormulaField formula = fields.getFormulaField( i );
          register( prefix + formula.getName(), formula, new FormulaOwner( (Field)null, i ) );
        }
      } catch( ReportException e ) {
      }

      for( int i = 0; i < engine.getAreaCount(); i++ ) {
        // Area i gets the prefix "i" and starts with an empty parent chain.
        scanComponent( new FormulaOwner( engine.getArea( i ), i ), new FormulaOwner[0], Integer.toString( i ) );
      }
      for( int j = 0; j < engine.getGroupCount(); j++ ) {
        // getGroup is 1-based while the names are 0-based: j = 0 reads group 1 with the prefix
        // "group0#".
        Group g = engine.getGroup( j + 1 );
        String prefix = "group" + j + "#";

        // add all formulas of the group
        FormulaField formula = g.getGroupDirectionFormula();
        if( formula != null ) {
          register( prefix + formula.getName(), formula, new FormulaOwner( g, 0 ) );
        }
        formula = g.getGroupNameFormula();
        if( formula != null ) {
          register( prefix + formula.getName(), formula, new FormulaOwner( g, 1 ) );
        }
        if( g.getSpecifiedOrder() != null ) {
          SpecifiedOrder so = g.getSpecifiedOrder();
          for( int k = 0; k < so.getCount(); k++ ) {
            // Order entries are named by index alone, so entry 3 of the first group becomes
            // "group0#3".
            register( prefix + k, so.getFormulaField( k ), new FormulaOwner( g, 2 + k ) );
          }
        }
      }

      for( int j = 0; j < fields.getPromptFieldsCount(); j++ ) {
        PromptField pf = fields.getPromptField( j );
        // Here prefix is the default value index, giving names such as "prompt1#2".
        for( int prefix = 0; prefix < pf.getDefaultValueCount(); prefix++ ) {
          DefaultValue dv = pf.getDefaultValue( prefix );
          if( dv instanceof FormulaDefaultValue ) {
            FormulaField formula = ( (FormulaDefaultValue)dv ).getFormulaField();
            register( "prompt" + j + "#" + prefix, formula, new FormulaOwner( pf, prefix ) );
          }
        }
      }

      for( int j = 0; j < fields.getSortFieldsCount(); j++ ) {
        SortField sf = fields.getSortField( j );
        if( sf.getSortDirectionFormula() != null ) {
          register( "sort" + j, sf.getSortDirectionFormula(), new FormulaOwner( sf, 0 ) );
        }
      }
      if( engine.getSFField() != null ) {
        register( "rsf#0", engine.getSFField(), new FormulaOwner( engine.getSFField(), 0 ) );
      }
      if( engine.getGFField() != null ) {
        register( "gsf#0", engine.getGFField(), new FormulaOwner( engine.getGFField(), 0 ) );
      }
    } catch( ReportException e ) {
      // we cannot create a correct mapping
    }
  }

  /**
   * The owner chain must hold at least one element. Registering the same formula again replaces
   * its name and chain, but the old name still maps to it.
   */
  private void register( String name, FormulaField formula, FormulaOwner... owners ) {
    formulaNames.put( formula, name );
    formulaFieldsByName.put( name, formula );
    formulaOwnerChains.put( formula, owners );
    formulaOwners.put( formula, owners[owners.length - 1].getOwner() );
  }

  /**
   * Gets the set of all known formula fields.
   *
   * @return the set of all formula fields.
   */
  public Set<FormulaField> getFormulaFields() {
    // A copy is returned, so callers cannot change the registry.
    return new HashSet<>( formulaNames.keySet() );
  }

  /**
   * Gets the name of the provided formula field.
   *
   * @param formula the formula field.
   * @return the name identifying the given formula.
   */
  public String getFormulaName( FormulaField formula ) {
    return formulaNames.get( formula );
  }

  /**
   * Gets the formula field associated with the given name.
   *
   * @param name name the identifying string
   * @return the formula field associated with the name. If no field could be found, null is
   *         returned.
   */
  public FormulaField getFormulaField( String name ) {
    return formulaFieldsByName.get( name );
  }

  /**
   * Only component owners are scanned. Property formula j is named prefix + "," + j, and
   * subcomponent j continues with the same form of prefix, so formula k of component 1 in area 0
   * becomes "0,1,k".
   */
  private void scanComponent( FormulaOwner comp, FormulaOwner[] parentOwners, String prefix ) {
    ReportComponent component = comp.getComponent();
    if( component == null ) {
      return;
    }
    FormulaOwner[] owners = appendOwner( parentOwners, comp );
    List<FormulaField> propertyFormulas = component.getPropertyFormulas();
    if( propertyFormulas != null ) {
      for( int j = 0; j < propertyFormulas.size(); j++ ) {
        register( prefix + "," + j, propertyFormulas.get( j ), owners );
      }
    }
    List<ReportComponent> subComponents = component.getSubComponents();
    if( subComponents != null ) {
      for( int j = 0; j < subComponents.size(); j++ ) {
        String name = prefix + "," + j;
        component = subComponents.get( j );
        scanComponent( new FormulaOwner( component, j ), owners, name );
      }
    }
  }

  /**
   * A new array is built each time, so siblings share the unchanged parent chain.
   */
  private FormulaOwner[] appendOwner( FormulaOwner[] parentOwners, FormulaOwner comp ) {
    if( parentOwners.length > 0 ) {
      FormulaOwner[] owners = new FormulaOwner[parentOwners.length + 1];
      System.arraycopy( parentOwners, 0, owners, 0, parentOwners.length );
      owners[parentOwners.length] = comp;
      return owners;
    }
    return new FormulaOwner[]{ comp };
  }

  /**
   * The suffix is one-based, so a section at index 0 reads "Section #1"; areas and crosstab
   * descriptions ignore the index, and field elements prefer the referenced field's name.
   */
  private static String describeComponent( ReportComponent component, int index ) {
    String suffix = " #" + ( index + 1 );
    if( component instanceof Section ) {
      return "Section" + suffix;
    }
    if( component instanceof Area ) {
      return ( (Area)component ).getTypeAsString() + " Area";
    }
    if( component instanceof FieldElement ) {
      FieldElement fe = (FieldElement)component;
      if( fe.getField() != null ) {
        return fe.getTypeAsString() + " {" + fe.getField().getRefName() + "}";
      }
      return fe.getTypeAsString() + suffix;
    }
    if( component instanceof Element ) {
      Element el = (Element)component;
      return el.getTypeAsString() + suffix;
    }
    if( component instanceof CrossTabDescriptionSection ) {
      return "Crosstab Description";
    }
    return "Component " + suffix;
  }

}
