/*
 * Swing panel that edits one turnpoint's settings: a type chosen from five radio buttons, a length
 * typed into a text field, and Optional and Extrapolate check boxes. The type is kept as a string
 * in strType. The radio listeners write it when a button becomes selected, and setStrType pushes a
 * string back onto the buttons. The length and both flags are not copied into fields; they are
 * read from and written to their components directly. The border title shows the label set by
 * setStrLabel.
 */
package au.com.fendelix.gps;

public class PanelTurnpointType extends javax.swing.JPanel implements java.io.Serializable {

    /**
     * Title shown in the border; the default matches the title that initComponents sets.
     */
    private String strLabel = "Start";

    public String getStrLabel() {
        return strLabel;
    }

    /**
     * Holds one of the five type names. The default must agree with radCylinder being selected in
     * initComponents, or the getters and the buttons disagree until the user clicks.
     */
    private String strType = "Cylinder";

    public String getStrType() {
        return strType;
    }

    /**
     * Returns the field text as typed, not parsed or trimmed, so callers must handle empty or
     * non-numeric text; the default is "2000".
     */
    public String getStrSize() {
        return texSize.getText();

    }

    /**
     * A new TitledBorder is built on each call, so the left/top justification and 10-point font
     * from initComponents give way to TitledBorder defaults.
     */
    public void setStrLabel(String strIn) {
        strLabel = strIn;
        setBorder(new javax.swing.border.TitledBorder(strLabel));
    }

    /**
     * The string is stored first so each tf* test sees it, and matching ignores case. Selecting a
     * button that was not already selected fires its item listener, which rewrites strType in
     * canonical case: "cylinder" becomes "Cylinder" only if another type was selected before.
     * setSelected(false) on a grouped button does not clear it, so a string that matches no type
     * leaves the old button shown while strType keeps the unmatched string.
     */
    public void setStrType(String strIn) {
        strType = strIn;
        radFaiSector.setSelected(tfFaiSector());
        radCylinder.setSelected(tfCylinder());
        radAutoLine.setSelected(tfAutoLine());
        radManualLine.setSelected(tfManualLine());
        radInfiniteLine.setSelected(tfInfiniteLine());
    }

    /**
     * The null check covers a call made before initComponents has created the field.
     */
    public void setStrSize(String strSize) {
        if (null != texSize) {
            texSize.setText(strSize);
        }
    }

    /**
     * Case is ignored, and a null strType gives false because equalsIgnoreCase on the literal
     * returns false for null.
     */
    public boolean tfFaiSector() {
        return "FAI Sector".equalsIgnoreCase(strType);
    }

    public boolean tfCylinder() {
        return "Cylinder".equalsIgnoreCase(strType);
    }

    public boolean tfInfiniteLine() {
        return "Infinite Line".equalsIgnoreCase(strType);
    }

    public boolean tfAutoLine() {
        return "Auto Line".equalsIgnoreCase(strType);
    }

    public boolean tfManualLine() {
        return "Manual Line".equalsIgnoreCase(strType);
    }


    /**
     * These return the same results as the tf* methods. Together with the setTf* methods below,
     * they form JavaBeans-style boolean property pairs by name.
     */
    public boolean getTfFaiSector() {
        return "FAI Sector".equalsIgnoreCase(strType);
    }

    public boolean getTfCylinder() {
        return "Cylinder".equalsIgnoreCase(strType);
    }

    public boolean getTfInfiniteLine() {
        return "Infinite Line".equalsIgnoreCase(strType);
    }

    public boolean getTfAutoLine() {
        return "Auto Line".equalsIgnoreCase(strType);
    }

    public boolean getTfManualLine() {
        return "Manual Line".equalsIgnoreCase(strType);
    }


    /**
     * A false argument is ignored rather than clearing the type, so the item listeners can pass
     * isSelected() on both deselect and select events, and only the newly selected button's event
     * changes strType. These setters do not update the radio buttons; setStrType does that.
     */
    public void setTfFaiSector(boolean tfIn) {
        if (tfIn)
            strType = "FAI Sector";
    }

    public void setTfCylinder(boolean tfIn) {
        if (tfIn)
            strType = "Cylinder";
    }

    public void setTfInfiniteLine(boolean tfIn) {
        if (tfIn)
            strType = "Infinite Line";
    }

    public void setTfAutoLine(boolean tfIn) {
        if (tfIn)
            strType = "Auto Line";
    }

    public void setTfManualLine(boolean tfIn) {
        if (tfIn)
            strType = "Manual Line";
    }

    /**
     * The flag lives only in the check box, which starts selected.
     */
    public boolean tfOptional() {
        return chkOptional.isSelected();
    }

    public boolean getTfOptional() {
        return chkOptional.isSelected();
    }

    public void setTfOptional(boolean tfIn) {
        chkOptional.setSelected(tfIn);
    }

    public boolean tfExtrapolate() {
        return chkExtrapolate.isSelected();
    }

    public boolean getTfExtrapolate() {
        return chkExtrapolate.isSelected();
    }

    public void setTfExtrapolate(boolean tfIn) {
        chkExtrapolate.setSelected(tfIn);
    }

    /**
     * Every component is created in initComponents, so each accessor that reads a component
     * depends on this call.
     */
    public PanelTurnpointType() {
        initComponents();
    }

    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private javax.swing.ButtonGroup theButtonGroup;
    private javax.swing.JCheckBox chkExtrapolate;
    private javax.swing.JCheckBox chkOptional;
    private javax.swing.JLabel labSize;
    private javax.swing.JRadioButton radAutoLine;
    private javax.swing.JRadioButton radCylinder;
    private javax.swing.JRadioButton radFaiSector;
    private javax.swing.JRadioButton radInfiniteLine;
    private javax.swing.JRadioButton radManualLine;
    private javax.swing.JTextField texSize;

    // </editor-fold>
    private void initComponents() {
        // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
        theButtonGroup = new javax.swing.ButtonGroup();
        radFaiSector = new javax.swing.JRadioButton();
        radCylinder = new javax.swing.JRadioButton();
        radInfiniteLine = new javax.swing.JRadioButton();
        radAutoLine = new javax.swing.JRadioButton();
        radManualLine = new javax.swing.JRadioButton();
        labSize = new javax.swing.JLabel();
        texSize = new javax.swing.JTextField();
        chkOptional = new javax.swing.JCheckBox();
        chkExtrapolate = new javax.swing.JCheckBox();

        // The vertical BoxLayout stacks the components top to bottom in the order they are added
        // below.
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));

        setBorder(new javax.swing.border.TitledBorder(null, "Start", javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.TOP, new java.awt.Font("Lucida Grande", java.awt.Font.PLAIN, 10)));
        radFaiSector.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        radFaiSector.setText("FAI Sector");
        // Grouping makes the five buttons mutually exclusive, which setStrType relies on to clear
        // the previous choice when it selects a new one.
        theButtonGroup.add(radFaiSector);
        radFaiSector.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                radFaiSectorItemStateChanged(evt);
            }
        });

        add(radFaiSector);

        radCylinder.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        // This initial selection must match the default strType of "Cylinder".
        radCylinder.setSelected(true);
        radCylinder.setText("Cylinder");
        theButtonGroup.add(radCylinder);
        radCylinder.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                radCylinderItemStateChanged(evt);
            }
        });

        add(radCylinder);

        radInfiniteLine.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        radInfiniteLine.setText("Infinite Line");
        theButtonGroup.add(radInfiniteLine);
        radInfiniteLine.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                radInfiniteLineItemStateChanged(evt);
            }
        });

        add(radInfiniteLine);

        radAutoLine.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        radAutoLine.setText("Auto Line");
        theButtonGroup.add(radAutoLine);
        radAutoLine.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                radAutoLineItemStateChanged(evt);
            }
        });

        add(radAutoLine);

        radManualLine.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        radManualLine.setText("Manual Line");
        theButtonGroup.add(radManualLine);
        radManualLine.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                radManualLineItemStateChanged(evt);
            }
        });

        add(radManualLine);

        labSize.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        labSize.setText("Length (m)");
        add(labSize);

        texSize.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        texSize.setText("2000");
        // Unbounded width with a fixed 25-pixel height lets BoxLayout stretch the field across the
        // panel without growing it vertically.
        texSize.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 25));
        texSize.setPreferredSize(new java.awt.Dimension(36, 25));
        add(texSize);

        chkOptional.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        chkOptional.setSelected(true);
        chkOptional.setText("Optional");
        chkOptional.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkOptionalActionPerformed(evt);
            }
        });
        chkOptional.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                chkOptionalItemStateChanged(evt);
            }
        });

        add(chkOptional);

        chkExtrapolate.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        // Both check boxes start selected, so a new panel reports tfOptional and tfExtrapolate as
        // true.
        chkExtrapolate.setSelected(true);
        chkExtrapolate.setText("Extrapolate");
        chkExtrapolate.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                chkExtrapolateItemStateChanged(evt);
            }
        });

        add(chkExtrapolate);

        // </editor-fold>

    }

    private void chkOptionalActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_chkOptionalActionPerformed
    }// GEN-LAST:event_chkOptionalActionPerformed

    private void chkExtrapolateItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_chkExtrapolateItemStateChanged
    }// GEN-LAST:event_chkExtrapolateItemStateChanged

    private void chkOptionalItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_chkOptionalItemStateChanged
    }// GEN-LAST:event_chkOptionalItemStateChanged

    /**
     * This runs on both selection and deselection; only the selected case changes strType.
     */
    private void radManualLineItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_radManualLineItemStateChanged
        setTfManualLine(radManualLine.isSelected());
    }// GEN-LAST:event_radManualLineItemStateChanged

    private void radAutoLineItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_radAutoLineItemStateChanged
        setTfAutoLine(radAutoLine.isSelected());
    }// GEN-LAST:event_radAutoLineItemStateChanged

    private void radInfiniteLineItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_radInfiniteLineItemStateChanged
        setTfInfiniteLine(radInfiniteLine.isSelected());
    }// GEN-LAST:event_radInfiniteLineItemStateChanged

    private void radCylinderItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_radCylinderItemStateChanged
        setTfCylinder(radCylinder.isSelected());
    }// GEN-LAST:event_radCylinderItemStateChanged

    private void radFaiSectorItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_radFaiSectorItemStateChanged
        setTfFaiSector(radFaiSector.isSelected());
    }// GEN-LAST:event_radFaiSectorItemStateChanged


}
