/*
 * Turns chart XML elements into report objects such as summary fields, groups, formula fields,
 * label fields, formats, fonts and colors, and writes fields, groups and formulas back out. The
 * readers walk the DOM children and accept each setting in two forms: a generic Attribute element
 * with name/value pairs, or an element named after the setting. Reference elements are resolved
 * through findField, which checks the report's Fields and, when present, the chart context's field
 * store. readSummaryFields and readGroups pass the resolved fields to createSummaryField and
 * assignGroup, which fill slots on whichever dataset subtype is given, and then apply the parsed
 * settings. readGroups looks up summary fields by name on the dataset, so GroupBySummary can only
 * attach to summaries that were read before it.
 */
package com.inet.report;

import com.inet.report.chart.ChartPropertyHelper;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.DateTimeFormat;
import com.inet.report.chart.format.FixedNumberFormat;
import com.inet.report.chart.format.PatternDateTimeFormat;
import com.inet.report.chart.format.PatternNumberFormat;
import com.inet.report.parser.XMLTag;

import java.awt.Font;
import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper methods to read and write the fields, groups, formulas, formats and fonts of a chart.
 */
public class ChartElementHelper {

    /**
     * Writes the property formula of the given formula field
     */
    public static void appendFormula( StringBuilder pw, int indent, FormulaField formulaField,
                                      String propertyType ) {
        // The call is passed straight to the formula field with indent and propertyType unchanged,
        // so a null formulaField throws NullPointerException here.
        formulaField.savePropertyFormula( pw, indent, propertyType );
    }

    /**
     * Returns the first property formula of the nodes that matches the property type, or null if there is none
     */
    public static FormulaField findFormulaField( NodeList nodes, Chart2 chart2, String propertyType ) {
        // Starts as null, so a list with no matching Element returns null.
        FormulaField formulaField = null;
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof Element ) {
                Element childElement = (Element)nodes.item( i );
                // readPropertyFormula returns null for nodes that are not PropertyFormula or whose
                // property type differs, and it adds nothing to the report in that case. The first
                // match ends the loop, so later matching nodes are never read and never registered
                // as formula fields.
                formulaField = ChartElementHelper.readPropertyFormula( childElement, chart2, propertyType );
                if( formulaField != null ) {
                    return formulaField;
                }
            }
        }
        return formulaField;
    }

    /**
     * Writes field into chart
     */
    public static void writeField( PrintWriter pw, int indent, Field field ) {
        // A null field is skipped without output, so callers can pass an optional field that was
        // never set.
        if( field != null ) {
            field.writeXml( pw, indent );
        }
    }

    /**
     * Creates summary fields from properties
     */
    public static void readSummaryFields( Element node, BaseDataset baseDataset, Chart2 chart2 ) {
        Field sourceField, sourceField2;
        // These defaults are set again for every Field element below. A summaryValueType of -1
        // means none was given, and it is checked before setValueType is called.
        int summaryOperation = 0, summaryNth = 0, summaryType = 0, groupNumberType = 3, summaryValueType = -1;
        boolean showPercent = false;
        String summaryName = null;
        Fields fields;

        // The report's Fields are fetched once and reused for every Reference lookup in all Field
        // elements.
        fields = chart2.report.getFields();

        NodeList childNodes = node.getChildNodes();
        for( int i = 0; i < childNodes.getLength(); i++ ) {
            if( childNodes.item( i ) instanceof Element ) {
                Element childElement = (Element)childNodes.item( i );
                // Only children named Field produce a summary; other elements are skipped and text
                // nodes fail the instanceof test.
                if( !childElement.getNodeName().equals( "Field" ) ) {
                    continue;
                }
                String value = "";
                // Per-field state is reset here so that values of one Field element never carry
                // into the next. Without the reset, a showPercent of true on the first field would
                // also apply to the second.
                sourceField = sourceField2 = null;
                summaryOperation = summaryNth = summaryType = 0;
                groupNumberType = 3;
                summaryValueType = -1;
                summaryName = null;
                showPercent = false;
                value = childElement.getAttribute( "type" );
                if( value.length() > 0 ) {
                }
                value = childElement.getAttribute( "id" );
                if( value.length() > 0 ) {
                }
                value = childElement.getAttribute( "valueType" );
                if( value.length() > 0 ) {
                    // Integer.parseInt throws NumberFormatException on non-numeric text. This call
                    // is outside the try block below, so the exception leaves readSummaryFields
                    // and the remaining Field elements are not read.
                    summaryValueType = Integer.parseInt( value );
                }
                //attributes
                NodeList childrenNodes = childElement.getChildNodes();
                // Both attribute forms are handled in this one loop. Each form overwrites the same
                // local variable, so if a setting appears in both forms, the later one in document
                // order wins.
                for( int a = 0; a < childrenNodes.getLength(); a++ ) {
                    Node childElem = childrenNodes.item( a );
                    if( childElem instanceof Element ) {
                        Element child = (Element)childElem;
                        if( child.getNodeName().equals( "Attribute" ) ) {
                            String name = child.getAttribute( "name" );
                            if( name.length() > 0 ) {
                                String val = child.getAttribute( "value" );
                                // A name matches only when its value is non-empty; an empty value
                                // keeps the default. Names are compared case-sensitively,
                                // including the ones that contain spaces.
                                if( name.equals( "name" ) && val.length() > 0 ) {
                                    summaryName = val;
                                } else if( name.equals( "operation" ) && val.length() > 0 ) {
                                    summaryOperation = Integer.parseInt( val );
                                } else if( name.equals( "summary_nth" ) && val.length() > 0 ) {
                                    summaryNth = Integer.parseInt( val );
                                } else if( name.equals( "summary_type" ) && val.length() > 0 ) {
                                    summaryType = Integer.parseInt( val );
                                } else if( name.equals( "group_number" ) && val.length() > 0 ) {
                                } else if( name.equals( "group number type" ) && val.length() > 0 ) {
                                    groupNumberType = Integer.parseInt( val );
                                } else if( name.equals( "show as percent value" ) && val.length() > 0 ) {
                                    // Boolean.valueOf gives true only for "true" in any letter
                                    // case; any other text, such as "yes", gives false.
                                    showPercent = Boolean.valueOf( val );
                                } else if( name.equals( "execute on db" ) && val.length() > 0 ) {
                                }
                            }
                        }
                        // The reference name comes from refname and falls back to the value
                        // attribute when refname is empty.
                        if( child.getNodeName().equals( "Reference" ) ) {
                            String refType = child.getAttribute( "type" );
                            String refName = child.getAttribute( "refname" );
                            if( refName.length() == 0 ) {
                                refName = child.getAttribute( "value" );
                            }
                            value = child.getAttribute( "name" );
                            // A name of "id" sets the primary source field and "2ndField" sets the
                            // second one; any other name changes neither. When findField finds
                            // nothing, the slot stays null and createSummaryField receives null.
                            if( value.length() > 0 ) {
                                if( value.equals( "id" ) ) {
                                    sourceField = findField( chart2, fields, refType, refName );
                                }
                                if( value.equals( "2ndField" ) ) {
                                    sourceField2 = findField( chart2, fields, refType, refName );
                                }
                            }
                        }
                        //attributes
                        if( child.getNodeName().equals( Field.AttributeName.Name.name() ) ) {
                            value = child.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                summaryName = value;
                            }
                        } else if( child.getNodeName().equals( SummaryField.SummaryAttribute.Operation.name() ) ) {
                            value = child.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                summaryOperation = Integer.parseInt( value );
                            }
                        }
                        if( child.getNodeName().equals( SummaryField.SummaryAttribute.SummaryNth.name() ) ) {
                            value = child.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                summaryNth = Integer.parseInt( value );
                            }
                        }
                        if( child.getNodeName().equals( SummaryField.SummaryAttribute.SummaryType.name() ) ) {
                            value = child.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                summaryType = Integer.parseInt( value );
                            }
                        }

                        if( child.getNodeName().equals( Field.AttributeName.GroupNumberType.name() ) ) {
                            value = child.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                groupNumberType = Integer.parseInt( value );
                            }
                        }

                        if( child.getNodeName().equals( SummaryField.SummaryAttribute.ShowAsPercentValue.name() ) ) {
                            value = child.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                showPercent = Boolean.valueOf( value );
                            }
                        }
                    }
                }
                // createSummaryField returns null when the dataset rejects the field or has no
                // free slot. The first setter call then throws NullPointerException, the catch
                // below ignores it, and that Field element adds no configured summary.
                SummaryField field = createSummaryField( summaryOperation, sourceField, sourceField2, summaryNth,
                                                         baseDataset );
                try {
                    if( summaryName != null ) {
                        field.setName( summaryName );
                    }
                    if( summaryValueType != -1 ) {
                        field.setValueType( summaryValueType );
                    }
                    // Called for every field, so the default groupNumberType of 3 is applied
                    // whenever the element gives none.
                    field.setSummaryFieldType( groupNumberType );
                    // changeResetType is assigned directly and is 0 when no summary type was
                    // given.
                    field.changeResetType = summaryType;
                    field.setShowPercentVal( showPercent );
                } catch( Exception exc ) {
                    //if fields doesn't exists
                }
            }
        }
    }

    /**
     * Finds the referenced field, logs an error if it was not found
     */
    private static Field findField( Chart2 chart2, Fields fields, String refType, String refName ) {
        // Lookup order: first the typed lookup chosen by refType, then Fields.findField on the
        // whole report as a fallback for any refType, including unknown ones. An empty refType or
        // refName skips everything and returns null without logging.
        Field searchedField = null;
        // FormulaField and SummaryField lookups need the chart context's field store. Without a
        // context they go straight to the report-wide fallback.
        boolean ccnull = chart2.getChartContext() == null;
        if( fields != null && refType.length() > 0 && refName.length() > 0 ) {
            if( refType.equals( "DatabaseField" ) ) {
                searchedField = fields.getDatabaseField( refName );
            } else if( refType.equals( "FormulaField" ) && !ccnull ) {
                List<FormulaField> formulaFields = chart2.getChartContext().fieldStore.formulaFields;
                if( formulaFields != null ) {
                    // The loop has no break, so when several formula fields match the reference
                    // name (compared case-insensitively), the last one in the list is returned.
                    // With fields named "Total" and "TOTAL" and refName "total", the second one
                    // wins.
                    for( int i = 0; i < formulaFields.size(); i++ ) {
                        FormulaField searchingField = formulaFields.get( i );
                        if( searchingField != null ) {
                            if( searchingField.getRefName().equalsIgnoreCase( refName ) ) {
                                searchedField = searchingField;
                            }
                        }
                    } ;
                }

            } else if( refType.equals( "SqlExprField" ) ) {
                searchedField = fields.getSQLExpressionField( refName );
            } else if( refType.equals( "SummaryField" ) && !ccnull ) {
                List<SummaryField> formulaFields = chart2.getChartContext().fieldStore.summaryFields;
                if( formulaFields != null ) {
                    // Same scan as for formula fields: case-insensitive, and the last match in the
                    // list wins.
                    for( int i = 0; i < formulaFields.size(); i++ ) {
                        SummaryField searchingField = formulaFields.get( i );
                        if( searchingField != null ) {
                            if( searchingField.getRefName().equalsIgnoreCase( refName ) ) {
                                searchedField = searchingField;
                            }
                        }
                    } ;
                }
            }
            if( searchedField == null ) {
                // Used when the typed lookup fails or refType is not one of the four handled
                // names.
                searchedField = Fields.findField( refName, chart2.report );
            }
            if( searchedField == null ) {
                // Only logs; the caller receives null and decides what to do with a missing field.
                BaseUtils.error( "[Chart] field " + refName + " not found." );
            }
        }
        return searchedField;
    }

    /**
     * Creates new summary field
     *
     * @return instance of SummaryField or null if not fit
     */
    public static SummaryField createSummaryField( int summaryOptionId, Field fld, Field fld2, int topN,
                                                   BaseDataset baseDataset ) {
        // The dataset subtype decides where the new summary goes. The checks are separate ifs, not
        // else-ifs, so an object of several of these types is updated by each matching branch, and
        // the field from the last matching branch is returned.
        SummaryField summaryField = null;
        if( baseDataset instanceof ForAllRecordsDataset ) {
            // addDataField returns false when it rejects the field; summaryField then stays null
            // for this branch.
            if( ! ( (ForAllRecordsDataset)baseDataset ).addDataField( summaryOptionId, fld, fld2, topN ) ) {
                //field is not correct
            } else {
                // The new field is read back from the last position. For example, a dataset that
                // held two data fields has a count of 3 after the add, so index 2 is read.
                int index = ( (ForAllRecordsDataset)baseDataset ).getDataFieldsCount() - 1;
                summaryField = ( (ForAllRecordsDataset)baseDataset ).getDataField( index );
            }
        }
        if( baseDataset instanceof TwoGroupsDataset ) {
            ( (TwoGroupsDataset)baseDataset ).setDataField( summaryOptionId, fld, fld2, topN );
            // Unlike the slot-filling branches below, this single data field is set on every call
            // without a null check, so each Field element sets it again.
            summaryField = ( (TwoGroupsDataset)baseDataset ).getDataField();
        }
        if( baseDataset instanceof XYForAllRecordsDataset ) {
            // The X, Y and size slots are filled in that order, each only while empty. The first
            // Field element becomes X, the second Y, the third size; a fourth finds no free slot
            // and this branch adds nothing.
            if( ( (XYForAllRecordsDataset)baseDataset ).getXField() == null ) {
                ( (XYForAllRecordsDataset)baseDataset ).setXField( summaryOptionId, fld, fld2, topN );
                summaryField = ( (XYForAllRecordsDataset)baseDataset ).getXField();
            } else if( ( (XYForAllRecordsDataset)baseDataset ).getYField() == null ) {
                ( (XYForAllRecordsDataset)baseDataset ).setYField( summaryOptionId, fld, fld2, topN );
                summaryField = ( (XYForAllRecordsDataset)baseDataset ).getYField();
            } else if( ( (XYForAllRecordsDataset)baseDataset ).getSizeField() == null ) {
                ( (XYForAllRecordsDataset)baseDataset ).setSizeField( summaryOptionId, fld, fld2, topN );
                summaryField = ( (XYForAllRecordsDataset)baseDataset ).getSizeField();
            }
        }
        if( baseDataset instanceof GanttForEachRecordDataset ) {
            // The start, end and progress slots are filled in the same first-empty order, so the
            // first three Field elements go to them in that sequence.
            if( ( (GanttForEachRecordDataset)baseDataset ).getStartField() == null ) {
                ( (GanttForEachRecordDataset)baseDataset ).setStartField( summaryOptionId, fld, fld2, topN );
                summaryField = ( (GanttForEachRecordDataset)baseDataset ).getStartField();
            } else if( ( (GanttForEachRecordDataset)baseDataset ).getEndField() == null ) {
                ( (GanttForEachRecordDataset)baseDataset ).setEndField( summaryOptionId, fld, fld2, topN );
                summaryField = ( (GanttForEachRecordDataset)baseDataset ).getEndField();
            } else if( ( (GanttForEachRecordDataset)baseDataset ).getProgressField() == null ) {
                ( (GanttForEachRecordDataset)baseDataset ).setProgressField( summaryOptionId, fld, fld2, topN );
                summaryField = ( (GanttForEachRecordDataset)baseDataset ).getProgressField();
            }
        }
        if( baseDataset instanceof StockForAllRecordsDataset ) {
            // The low, high, open and close slots are filled in this order; a fifth Field element
            // finds every slot taken.
            if( ( (StockForAllRecordsDataset)baseDataset ).getLowField() == null ) {
                ( (StockForAllRecordsDataset)baseDataset ).setLowField( summaryOptionId, fld, fld2, topN );
                summaryField = ( (StockForAllRecordsDataset)baseDataset ).getLowField();
            } else if( ( (StockForAllRecordsDataset)baseDataset ).getHighField() == null ) {
                ( (StockForAllRecordsDataset)baseDataset ).setHighField( summaryOptionId, fld, fld2, topN );
                summaryField = ( (StockForAllRecordsDataset)baseDataset ).getHighField();
            } else if( ( (StockForAllRecordsDataset)baseDataset ).getOpenField() == null ) {
                ( (StockForAllRecordsDataset)baseDataset ).setOpenField( summaryOptionId, fld, fld2, topN );
                summaryField = ( (StockForAllRecordsDataset)baseDataset ).getOpenField();
            } else if( ( (StockForAllRecordsDataset)baseDataset ).getCloseField() == null ) {
                ( (StockForAllRecordsDataset)baseDataset ).setCloseField( summaryOptionId, fld, fld2, topN );
                summaryField = ( (StockForAllRecordsDataset)baseDataset ).getCloseField();
            }
        }
        // Null when no branch matched or every slot was already taken.
        return summaryField;
    }

    /**
     * Writes group properties
     */
    public static void writeGroup( PrintWriter pw, int indent, Group group, boolean categoryGroup ) {
        // id holds the outer indent for both the opening and closing tag; indent is increased so
        // the group's properties nest one level deeper.
        String id = BaseUtils.getIndent( indent );
        indent++;
        String groupStr = null;
        //<CategoryGroup> or <SeriesGroup>
        if( categoryGroup ) {
            groupStr = "CategoryGroup";
        } else {
            groupStr = "SeriesGroup";
        }
        // The same id string is used for the opening and the closing tag, so both tags line up.
        ChartPropertyHelper.writeTag( pw, id, groupStr, null, false );
        group.writeProperties( pw, indent, false );
        //</CategoryGroup> or </SeriesGroup>
        ChartPropertyHelper.writeTag( pw, id, groupStr, null, true );
    }

    /**
     * Reads groups from <CategoryGroup> or <SeriesGroup>
     */
    @SuppressWarnings({"deprecation", "boxing"})
    public static void readGroups( Element node, BaseDataset baseDataset, Chart2 chart2 ) {
        // The value -1 marks "not given" for each setting and is checked below before that setting
        // is applied.
        int sortType = -1, groupType = -1, sectionToPrint = -1;
        String text;
        Group resultGroup = null;
        Fields fields;
        fields = chart2.report.getFields();
        Field fieldGroup = null;
        BySummaryOrder bySummaryOrder = null;
        SpecifiedOrder specifiedOrder = null;
        NodeList childNodes = node.getChildNodes();
        for( int i = 0; i < childNodes.getLength(); i++ ) {
            if( childNodes.item( i ) instanceof Element ) {
                Element child = (Element)childNodes.item( i );
                // Only CategoryGroup and SeriesGroup elements are groups; their element name is
                // kept to choose the slot in datasets that have two groups.
                if( !( child.getNodeName().equals( "CategoryGroup" ) || child.getNodeName().equals( "SeriesGroup" ) ) ) {
                    continue;
                }
                FormulaField formulaField;
                //<CategoryGroup>
                formulaField = null;
                // Per-group parse state is reset so that values from the previous group element do
                // not carry over.
                fieldGroup = null;
                bySummaryOrder = null;
                specifiedOrder = null;
                sortType = -1;
                groupType = -1;
                sectionToPrint = -1;
                String elementName = child.getNodeName();

                NodeList childrenNodeList = child.getChildNodes();
                for( int a = 0; a < childrenNodeList.getLength(); a++ ) {
                    if( childrenNodeList.item( a ) instanceof Element ) {
                        Element childElement = (Element)childrenNodeList.item( a );

                        //<Attribute name="sort_type" value="1"/>
                        if( childElement.getNodeName().equals( "Attribute" ) ) {
                            String name = childElement.getAttribute( "name" );
                            if( name.length() > 0 && name.equals( "sort_type" ) ) {
                                text = childElement.getAttribute( "value" );
                                if( text.length() > 0 ) {
                                    sortType = Integer.parseInt( text );
                                }
                            } else if( name.length() > 0 && name.equals( "customize group name" ) ) {
                                text = childElement.getAttribute( "value" );
                                if( text.length() > 0 ) {
                                    groupType = Integer.parseInt( text );
                                }
                            } else if( name.length() > 0 && name.equals( "print section" ) ) {
                                text = childElement.getAttribute( "value" );
                                if( text.length() > 0 ) {
                                    sectionToPrint = Integer.parseInt( text );
                                }
                            }
                        }

                        if( childElement.getNodeName().equals( "PropertyFormula" ) ) {
                            // An empty property name turns off the type filter, so any
                            // PropertyFormula is accepted. It is added to the report's fields at
                            // once, before the group settings decide whether the group uses it.
                            formulaField = readPropertyFormula( childElement, chart2, "" );
                        } else if( childElement.getNodeName().equals( "Reference" ) ) {
                            String refType = childElement.getAttribute( "type" );
                            String refName = childElement.getAttribute( "refname" );
                            if( refName.length() == 0 ) {
                                refName = childElement.getAttribute( "value" );
                            }
                            if( fields != null && refType.length() > 0 && refName.length() > 0 ) {
                                // The lookup runs only when both the type and the name are
                                // present.
                                fieldGroup = findField( chart2, fields, refType, refName );
                            }
                        } else if( childElement.getNodeName().equals( "GroupBySummary" ) ) {
                            bySummaryOrder = new BySummaryOrder();
                            // The order gets the report's internal fields before it reads its own
                            // element.
                            bySummaryOrder.setFields( chart2.report.getFieldsInternal() );
                            String summaryName1 = bySummaryOrder.readGroupBySummary( childElement );
                            // A leading '#' is stripped before the lookup, so "#Sum1" becomes
                            // "Sum1"; an empty name stays empty and skips the check.
                            if( summaryName1.length() > 0 && summaryName1.charAt( 0 ) == '#' ) {
                                summaryName1 = summaryName1.substring( 1 );
                            }
                            // The name is looked up among the dataset's data fields. With no
                            // match, the order is discarded, which later makes a sortType of 4
                            // fall back to setSort(0).
                            SummaryField fld = baseDataset.getDataField( summaryName1 );
                            if( fld != null ) {
                                bySummaryOrder.addSummaryField( fld );
                            } else {
                                bySummaryOrder = null;
                            }
                        } else if( childElement.getNodeName().equals( "ValueRangeList" ) ) {
                            specifiedOrder = new SpecifiedOrder();
                            // The specified order uses the report as its field registry while
                            // reading its value ranges from the element.
                            specifiedOrder.setFieldRegistry( chart2.report );

                            specifiedOrder.readProperties( childElement );
                        } else if( childElement.getNodeName().equals( Group.GroupAttribute.SortType.name() ) ) {
                            text = childElement.getAttribute( "value" );
                            if( text.length() > 0 ) {
                                sortType = Integer.parseInt( text );
                            }
                        } else if( childElement.getNodeName().equals( Group.GroupAttribute.CustomizeGroupName.name() ) ) {
                            text = childElement.getAttribute( "value" );
                            if( text.length() > 0 ) {
                                groupType = Integer.parseInt( text );
                            }
                        } else if( childElement.getNodeName().equals( Group.GroupAttribute.PrintSection.name() ) ) {
                            text = childElement.getAttribute( "value" );
                            if( text.length() > 0 ) {
                                sectionToPrint = Integer.parseInt( text );
                            }
                        }
                    }
                }
                if( fieldGroup != null ) {
                    // A group is created only for a field that was resolved; assignGroup returns
                    // null when the dataset type does not take the element name.
                    resultGroup = assignGroup( fieldGroup, elementName, baseDataset );
                }

                if( resultGroup != null ) {
                    // An exception from any setter ends this group's settings. Settings after the
                    // one that threw are not applied, and the loop goes on to the next group
                    // element.
                    try {
                        if( sortType > -1 ) {
                            // setSort is applied only for values 0 through 4; any other number
                            // keeps the group's current sort.
                            if( sortType >= 0 && sortType <= 4 ) {
                                resultGroup.setSort( sortType );
                            }
                        }
                        if( sectionToPrint >= 0 ) {
                            // The section is applied only for values 0 through 11; larger values
                            // are ignored.
                            if( sectionToPrint <= 11 ) {
                                resultGroup.setSectionWillBePrinted( sectionToPrint );
                            }
                        }
                        // These two checks overlap. A groupType of 2 calls both setters, 0 calls
                        // only setCustomizeGroupNameField, and 7 calls only setGroupNameFormula,
                        // which also needs a formula to have been read.
                        if( groupType == 0 || groupType == 1 || groupType == 2 ) {
                            resultGroup.setCustomizeGroupNameField( groupType );
                        }
                        if( groupType != -1 && groupType != 0 ) {
                            if( formulaField != null ) {
                                resultGroup.setGroupNameFormula( formulaField );
                            }
                        }
                        if( sortType == 4 ) {
                            // setSort(4) has already run above. Without a matching summary order,
                            // the sort is reset to 0 here.
                            if( bySummaryOrder != null ) {
                                resultGroup.setBySummaryOrder( bySummaryOrder );
                            } else {
                                resultGroup.setSort( 0 );
                            }
                        }
                        if( sortType == 3 ) {
                            // A sortType of 3 without a specified order has no fallback, so the
                            // sort stays at 3.
                            if( specifiedOrder != null ) {
                                resultGroup.setSpecifiedOrder( specifiedOrder );
                            }
                        }
                    } catch( Exception exc ) {
                        ////if fields doesn't exists
                    }
                }
            }
        }
    }

    /**
     * Creates group for dataset
     */
    public static Group assignGroup( Field sourceField, String elementName, BaseDataset baseDataset ) {
        // Separate ifs again, so the last matching dataset type decides the result.
        Group resultGroup = null;
        // The one-group dataset types ignore the element name, so a SeriesGroup element also sets
        // their category group.
        if( baseDataset instanceof OneGroupDataset ) {
            ( (OneGroupDataset)baseDataset ).setCategoryGroup( sourceField );
            resultGroup = ( (OneGroupDataset)baseDataset ).getCategoryGroup();
        }
        if( baseDataset instanceof StockOneGroupDataset ) {
            ( (StockOneGroupDataset)baseDataset ).setCategoryGroup( sourceField );
            resultGroup = ( (StockOneGroupDataset)baseDataset ).getCategoryGroup();
        }
        if( baseDataset instanceof XYOneGroupDataset ) {
            ( (XYOneGroupDataset)baseDataset ).setCategoryGroup( sourceField );
            resultGroup = ( (XYOneGroupDataset)baseDataset ).getCategoryGroup();
        }
        // Two-group datasets use the element name to choose the category or the series slot. Any
        // other name leaves resultGroup unchanged by this branch.
        if( baseDataset instanceof TwoGroupsDataset ) {
            if( elementName.equals( "CategoryGroup" ) ) {
                ( (TwoGroupsDataset)baseDataset ).setCategoryGroup( sourceField );
                resultGroup = ( (TwoGroupsDataset)baseDataset ).getCategoryGroup();
            } else if( elementName.equals( "SeriesGroup" ) ) {
                ( (TwoGroupsDataset)baseDataset ).setSeriesGroup( sourceField );
                resultGroup = ( (TwoGroupsDataset)baseDataset ).getSeriesGroup();
            }
        }
        // For this Gantt dataset, the element name chooses between the category slot and the
        // series slot.
        if( baseDataset instanceof GanttOneGroupDataset ) {
            if( elementName.equals( "CategoryGroup" ) ) {
                ( (GanttOneGroupDataset)baseDataset ).setCategoryGroup( sourceField );
                resultGroup = ( (GanttOneGroupDataset)baseDataset ).getCategoryGroup();
            } else if( elementName.equals( "SeriesGroup" ) ) {
                ( (GanttTwoGroupsDataset)baseDataset ).setSeriesGroup( sourceField );
                resultGroup = ( (GanttTwoGroupsDataset)baseDataset ).getSeriesGroup();
            }
        }
        return resultGroup;
    }

    /**
     * Reads a property formula and adds it as a new formula field.
     * Returns null if the node is no PropertyFormula or its property type differs from propertyName.
     */
    @SuppressWarnings("boxing")
    public static FormulaField readPropertyFormula( Element node, Chart2 chart2, String propertyName ) {
        // Stays null unless the node is a PropertyFormula that passes the property-type filter
        // below.
        FormulaField formulaField = null;

        if( node.getNodeName().equals( "PropertyFormula" ) ) {
            String basedOn = "";
            int valueType = -1;
            int propToken = -1;
            // Starts at 1001 and becomes 1002 only when a syntax setting below asks for it.
            int basicSyntax = 1001;

            String value = node.getAttribute( "valueType" );
            if( value.length() > 0 ) {
                // parseInt throws NumberFormatException on non-numeric text. A missing attribute
                // keeps -1, which is still passed to setValueType.
                valueType = Integer.parseInt( value );
            }
            //property type
            value = node.getAttribute( "propertyType" );
            if( value.length() > 0 ) {
                // The property type is stored as a token; -1 means the node gave none.
                propToken = PropertyConstants.toToken( value );
            }

            NodeList nodeList = node.getChildNodes();
            // Formula text comes from the first CDATA section inside a TextData element, or from a
            // CDATA child placed directly in the node. Each source overwrites basedOn, so the last
            // one in document order wins, and plain text nodes are ignored.
            for( int a = 0; a < nodeList.getLength(); a++ ) {
                Node childElement = nodeList.item( a );
                if( childElement instanceof Element ) {
                    Element child = (Element)childElement;
                    //attributes
                    if( child.getNodeName().equals( "Attribute" ) ) {
                        String name = child.getAttribute( "name" );
                        if( name.length() > 0 ) {
                            String val = child.getAttribute( "value" );

                            // "true" in any letter case gives 1002; any other non-empty value,
                            // such as "false", gives 1001.
                            if( name.equals( "basic syntax" ) && val.length() > 0 ) {
                                if( Boolean.valueOf( val ) ) {
                                    basicSyntax = 1002;
                                } else {
                                    basicSyntax = 1001;
                                }
                            }
                        }
                    } else if( child.getNodeName().equals( FormulaField.FormulaAttribute.BasicSyntax.name() ) ) {
                        // This form first resets to 1001, then takes a numeric value as it is, so
                        // "1002" gives 1002. Non-numeric text logs a warning and falls back to the
                        // boolean rule, so "true" gives 1002 and "no" keeps 1001.
                        basicSyntax = 1001;
                        String val = child.getAttribute( "value" );
                        if( val.length() > 0 ) {
                            try {
                                basicSyntax = Integer.parseInt( val );
                            } catch( NumberFormatException e ) {
                                BaseUtils.warning( e );
                                if( Boolean.valueOf( val ) ) {
                                    basicSyntax = 1002;
                                }
                            }
                        }
                    } else if( child.getNodeName().equals( XMLTag.TextData.name() ) ) {
                        NodeList nodeList2 = child.getChildNodes();
                        for( int a2 = 0; a2 < nodeList2.getLength(); a2++ ) {
                            Node textDataElement = nodeList2.item( a2 );
                            if( textDataElement.getNodeType() == Node.CDATA_SECTION_NODE ) {
                                basedOn = textDataElement.getNodeValue();
                                break;
                            }
                        }
                    }
                } else if( childElement.getNodeType() == Node.CDATA_SECTION_NODE ) {
                    basedOn = childElement.getNodeValue();
                }
            }

            // The filter runs after parsing but before the field is added, so a mismatch leaves
            // the report unchanged. A node without propertyType has token -1, so it is rejected
            // whenever propertyName's token is not -1.
            if( propertyName != null && !propertyName.isEmpty() ) {
                if( propToken != PropertyConstants.toToken( propertyName ) ) {
                    return null;
                }
            }

            // The field is registered in the report's fields under propertyName, which is empty
            // when called from readGroups, with the text trimmed of surrounding whitespace.
            formulaField = chart2.report.getFields().addFormulaField( propertyName, basedOn.trim(), 3 );
            // The token is overwritten only when the node gave a property type; otherwise the
            // field keeps whatever token it was created with.
            if( propToken != -1 ) {
                formulaField.propertyToken = propToken;
            }
            formulaField.setValueType( valueType );
            formulaField.setSyntax( basicSyntax );
        }
        return formulaField;
    }

    /**
     * Reads label field
     */
    public static void readLabelField( Element node, BaseDataset baseDataset, Chart2 chart2 ) {
        // Acts only on a LabelField node; for any other node name the method does nothing.
        Field sourceField = null;
        Fields fields = chart2.report.getFields();
        Element child2 = null;
        NodeList list = node.getChildNodes();
        if( node.getNodeName().equals( "LabelField" ) ) {
            for( int n = 0; n < list.getLength(); n++ ) {
                if( list.item( n ) instanceof Element ) {
                    child2 = (Element)list.item( n );
                    if( child2.getNodeName().equals( "Reference" ) ) {
                        String refType = child2.getAttribute( "type" );
                        String refName = child2.getAttribute( "refname" );
                        if( refName.length() == 0 ) {
                            refName = child2.getAttribute( "value" );
                        }
                        String guid = child2.getAttribute( "name" );
                        // Only a Reference with a non-empty name attribute counts.
                        if( guid.length() > 0 ) {
                            if( fields != null ) {
                                sourceField = findField( chart2, fields, refType, refName );
                            }
                            // For a ForEachRecordDataset, the first such reference sets the label
                            // field and ends the method; the field is null if the lookup failed.
                            // For other dataset types nothing is set, and the loop keeps scanning.
                            if( baseDataset instanceof ForEachRecordDataset ) {
                                ( (ForEachRecordDataset)baseDataset ).setLabelField( sourceField );
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads chart format
     */
    public static ChartFormat readChartFormat( Element node ) {
        // Only the type attribute is read; the rest of the node's content is not read here. Each
        // call returns a new instance with default settings.
        ChartFormat chartFormat = null;
        String value = node.getAttribute( "type" );
        if( value.length() > 0 ) {
            if( value.equals( "FixedNumberFormat" ) ) {
                chartFormat = new FixedNumberFormat( 0 );
                return chartFormat;
            } else if( value.equals( "PatternNumberFormat" ) ) {
                chartFormat = new PatternNumberFormat();
                return chartFormat;
            } else if( value.equals( "DateTimeFormat" ) ) {
                chartFormat = new DateTimeFormat();
                return chartFormat;
            } else if( value.equals( "PatternDateTimeFormat" ) ) {
                chartFormat = new PatternDateTimeFormat();
                return chartFormat;
            }
        }
        // Reached for a missing type attribute or a type name that is not one of the four handled
        // names.
        return null;
    }

    /**
     * Writes a reference to the field with the name "id"
     */
    public static void writeFieldId( PrintWriter pw, int indent, Field field ) {
        // The reference is built in a temporary buffer and printed only when it is non-empty, so
        // nothing reaches the writer when the reference comes out empty.
        StringBuilder sb = new StringBuilder();
        XmlUtils.writeFieldReference( sb, indent, field, "id" );
        if( sb.length() > 0 ) {
            pw.print( sb );
        }
    }

    /**
     * Reads the font from the FontName, FontSize and FontStyle nodes
     */
    public static Font readFont( NodeList nodes ) {
        // Defaults for any missing node: SansSerif, size 12, plain style.
        String fontName = "SansSerif";
        int fontSize = 12;
        int fontStyle = Font.PLAIN;

        // Node names must match exactly, and text nodes carry names such as "#text", so they never
        // match. Later nodes overwrite earlier ones. A matched node without a value attribute
        // makes getNamedItem return null, and the chained call then throws NullPointerException.
        for( int n = 0; n < nodes.getLength(); n++ ) {
            Node node = nodes.item( n );
            if( node.getNodeName().equals( "FontName" ) ) {
                fontName = node.getAttributes().getNamedItem( "value" ).getNodeValue();
            } else if( node.getNodeName().equals( "FontSize" ) ) {
                // Integer.valueOf throws NumberFormatException for non-numeric text; the boxed
                // result is unboxed into the int.
                fontSize = Integer.valueOf( node.getAttributes().getNamedItem( "value" ).getNodeValue() );
            } else if( node.getNodeName().equals( "FontStyle" ) ) {
                fontStyle = Integer.valueOf( node.getAttributes().getNamedItem( "value" ).getNodeValue() );
            }
        }
        // With only a FontSize node of "10", this gives SansSerif, plain, size 10.
        return new Font( fontName, fontStyle, fontSize );
    }

    /**
     * Reads the font color from the FontColor node, 0 if there is none
     */
    public static int readFontColor( NodeList nodes ) {
        for( int n = 0; n < nodes.getLength(); n++ ) {
            Node node = nodes.item( n );
            if( node.getNodeName().equals( "FontColor" ) ) {
                // The first FontColor node is returned at once and later ones are ignored, unlike
                // readFont, where the last node wins. Non-numeric text throws
                // NumberFormatException.
                return Integer.valueOf( node.getAttributes().getNamedItem( "value" ).getNodeValue() );
            }
        }
        return 0;
    }
}
