/*
 * Shows the options in a modal dialog built on a JOptionPane that holds three bordered panels
 * (ant, dimensions, run) and Play and Cancel buttons. Checkbox and combo events are routed through
 * the pane's value, so one propertyChange handler deals with every choice. Toggles and the
 * direction are written into the options at once, while Play runs checkValues and hides the dialog
 * only when all text fields pass. The LantonsAntOptions instance is created here and handed out by
 * getOptions, so callers read and change the same object. After the first successful hide, Cancel
 * hides instead of exiting, and showAndSet locks every field except the game speed.
 */
package visual;

import core.Direction;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;

class OptionsDialog extends JDialog implements ActionListener, PropertyChangeListener
{
    private static final long serialVersionUID = -1886122042265513991L;

    private LantonsAntOptions options;
    /**
     * True until the first clearAndHide; it decides between exit and hide on Cancel, and between
     * editable and locked fields in showAndSet.
     */
    private boolean initialDisplay;

    private JOptionPane optionPane;

    private String btnPlayString = "Play";
    private String btnCancelString = "Cancel";

    private JPanel antFields;
    private JPanel dimensionFields;
    private JPanel runFields;

    private JLabel lblCellSize;
    private JTextField txtCellSize;
    private JLabel lblGridHeight;
    private JTextField txtGridHeight;
    private JLabel lblGridWidth;
    private JTextField txtGridWidth;
    private JLabel lblGameSpeed;
    private JTextField txtGameSpeed;
    private JLabel lblMaxIterations;
    private JTextField txtMaxIterations;
    private JLabel lblDirection;
    private JComboBox cmbDirection;
    private DefaultComboBoxModel mdlDirection;
    private JCheckBox checkStartPaused;
    private JCheckBox checkManualSize;

    public OptionsDialog()
    {
        // Ownerless and modal, so setVisible(true) blocks the caller until the dialog is hidden.
        super((Frame) null, true);

        options = new LantonsAntOptions();
        initialDisplay = true;

        try
        {
            // Sets the look and feel for the whole application before any component is built, so
            // these components use it; a failure only prints the trace and keeps the default.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedLookAndFeelException e)
        {
            e.printStackTrace();
        }

        setTitle("Options");

        antFields = new JPanel();
        antFields.setLayout(new GridLayout(1, 2, 10, 5));
        antFields.setBorder(makeTitledBorder("Ant"));

        lblDirection = new JLabel("Initial direction: ");
        // The order of these labels fixes the index mapping in propertyChange: 0 north, 1 south, 2
        // east, any other west.
        mdlDirection = new DefaultComboBoxModel<String>(new String[] { "North", "South", "East", "West" });
        cmbDirection = new JComboBox(mdlDirection);

        antFields.add(lblDirection);
        antFields.add(cmbDirection);

        dimensionFields = new JPanel();
        dimensionFields.setLayout(new GridLayout(4, 2, 10, 5));
        dimensionFields.setBorder(makeTitledBorder("Dimensions"));

        checkManualSize = new JCheckBox();
        checkManualSize.setText("Use manual grid size");

        lblCellSize = new JLabel("Cell size (pixels):");
        txtCellSize = new JTextField();

        lblGridHeight = new JLabel("Grid height:");
        txtGridHeight = new JTextField();
        lblGridWidth = new JLabel("Grid width:");
        txtGridWidth = new JTextField();

        dimensionFields.add(checkManualSize);
        // The empty label fills the second column, so each later label sits beside its field in
        // the four-row grid.
        dimensionFields.add(new JLabel());

        dimensionFields.add(lblCellSize);
        dimensionFields.add(txtCellSize);

        dimensionFields.add(lblGridHeight);
        dimensionFields.add(txtGridHeight);

        dimensionFields.add(lblGridWidth);
        dimensionFields.add(txtGridWidth);

        runFields = new JPanel(new GridLayout(3, 2, 10, 5));
        runFields.setBorder(makeTitledBorder("Run"));

        lblMaxIterations = new JLabel("Maximum iterations:");
        txtMaxIterations = new JTextField();

        lblGameSpeed = new JLabel("Game speed (updates per second):");
        txtGameSpeed = new JTextField();

        checkStartPaused = new JCheckBox();
        checkStartPaused.setText("Start paused");

        runFields.add(lblMaxIterations);
        runFields.add(txtMaxIterations);

        runFields.add(lblGameSpeed);
        runFields.add(txtGameSpeed);

        // Sits alone in the last row of the three-row grid.
        runFields.add(checkStartPaused);

        Object[] contents = new Object[] { antFields, dimensionFields, runFields };
        Object[] buttons = new Object[] { btnPlayString, btnCancelString };

        // The buttons are plain strings, so pressing one sets the pane's value to that string,
        // which propertyChange compares against.
        optionPane = new JOptionPane(contents, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, buttons, buttons[0]);
        setContentPane(optionPane);
        // The listener below turns a window close into a CLOSED_OPTION value, which propertyChange
        // handles like Play by validating the fields.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we)
            {
                optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
            }
        });

        checkStartPaused.addActionListener(this);
        checkManualSize.addActionListener(this);
        cmbDirection.addActionListener(this);
        // The pane reports value changes here, whether they come from its buttons or from
        // actionPerformed.
        optionPane.addPropertyChangeListener(this);
    }

    private Border makeTitledBorder(String title)
    {
        Border emptyBdr = BorderFactory.createEmptyBorder(0, 10, 10, 10);
        Border etchedBdr = BorderFactory.createEtchedBorder();
        Border titledBdr = BorderFactory.createTitledBorder(etchedBdr, title);
        return BorderFactory.createCompoundBorder(titledBdr, emptyBdr);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Passes the component itself as the pane value, so propertyChange can tell by identity
        // which one fired.
        optionPane.setValue(e.getSource());
    }

    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();

        // Only value changes from the pane while the dialog is visible are handled; the reset at
        // the end fires another change, which the next check turns away.
        if (isVisible() && e.getSource() == optionPane && ("value".equals(prop) || "inputValue".equals(prop)))
        {
            Object value = optionPane.getValue();

            if (value == JOptionPane.UNINITIALIZED_VALUE)
                return;

            boolean done = false; // only to be used for non-'Play / Cancel' cases

            // On the first display Cancel ends the program, since nothing has been configured yet.
            if (value.equals(btnCancelString))
            {
                if (!initialDisplay)
                    clearAndHide();
                else
                    System.exit(0);

                // reset the value, so that a later Cancel changes it again
                optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
                return;
            }
            else if (value.equals(checkStartPaused))
            {
                options.startPaused = checkStartPaused.isSelected();
                done = true;
            }
            else if (value.equals(checkManualSize))
            {
                options.manualDimensions = checkManualSize.isSelected();

                txtCellSize.setEnabled(!options.manualDimensions);
                txtGridHeight.setEnabled(options.manualDimensions);
                txtGridWidth.setEnabled(options.manualDimensions);

                done = true;
            }
            else if (value.equals(cmbDirection))
            {
                switch (cmbDirection.getSelectedIndex())
                {
                    case 0: options.origDirection = Direction.NORTH; break;
                    case 1: options.origDirection = Direction.SOUTH; break;
                    case 2: options.origDirection = Direction.EAST; break;
                    default: options.origDirection = Direction.WEST; break;
                }

                done = true;
            }

            // Play and a window close both reach this test; if a field fails, checkValues has
            // shown the errors and the dialog stays open. The value is reset afterwards because
            // the pane fires a change only when the value differs, so pressing the same button
            // twice would otherwise go unnoticed.
            if (!done && checkValues())
            {
                // all textfields are acceptable
                clearAndHide();
            }

            // reset the JOptionPane's value
            optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
        }
    }

    /**
     * Parses only the fields that the size mode uses, plus speed and iteration limit. Parsed
     * sizes are stored even when they fail a check, the speed only when it passes, as a running
     * visualiser shares it. All problems are gathered into one message.
     * Any integer is accepted as the iteration limit, including zero and negatives.
     */
    public boolean checkValues()
    {
        String errorMessage = "";

        try
        {
            if (options.manualDimensions)
            {
                // Height and width are parsed only in manual mode and the cell size only in
                // automatic mode, so a stale value in a disabled field is ignored.
                int gridHeight = Integer.parseInt(txtGridHeight.getText());
                if (gridHeight <= 0)
                    errorMessage += "- Grid height must be greater than zero.\n";

                options.height = gridHeight;
            }
        }
        catch (NumberFormatException ex)
        {
            errorMessage += "- Grid height must be an integer value.\n";
        }

        try
        {
            if (options.manualDimensions)
            {
                int gridWidth = Integer.parseInt(txtGridWidth.getText());
                if (gridWidth <= 0)
                    errorMessage += "- Grid width must be greater than zero.\n";

                options.width = gridWidth;
            }
        }
        catch (NumberFormatException ex)
        {
            errorMessage += "- Grid width must be an integer value.\n";
        }

        try
        {
            if (!options.manualDimensions)
            {
                int cellSize = Integer.parseInt(txtCellSize.getText());
                if (cellSize <= 0)
                    errorMessage += "- Cell size must be greater than zero.\n";

                options.cellSize = cellSize;
            }
        }
        catch (NumberFormatException ex)
        {
            errorMessage += "- Cell size must be an integer value.\n";
        }

        try
        {
            int gameSpeed = Integer.parseInt(txtGameSpeed.getText());
            // A speed of zero or below is reported and the previous speed kept, e.g. "0" leaves 15
            // in place.
            if (gameSpeed <= 0)
                errorMessage += "- Game speed must be greater than zero.\n";
            else
                options.gameSpeed = gameSpeed;
        }
        catch (NumberFormatException ex)
        {
            errorMessage += "- Game speed must be an integer value.\n";
        }

        try
        {
            int maxIterations = Integer.parseInt(txtMaxIterations.getText());
            options.maxIterations = maxIterations;
        }
        catch (NumberFormatException ex)
        {
            errorMessage += "- Max iterations must be an integer value.\n";
        }

        // An empty message means every parsed field passed.
        if (errorMessage.isEmpty())
            return true;

        JOptionPane.showMessageDialog(this, errorMessage, "Invalid value",
                JOptionPane.ERROR_MESSAGE);

        return false;
    }

    public void showAndSet()
    {
        // The fields are refilled from the options on every display, so a speed changed with the
        // mouse wheel shows here; the direction combo keeps its last selection.
        txtGridWidth.setText(String.valueOf(options.width));
        txtGridHeight.setText(String.valueOf(options.height));
        txtCellSize.setText(String.valueOf(options.cellSize));
        txtMaxIterations.setText(String.valueOf(options.maxIterations));
        txtGameSpeed.setText(String.valueOf(options.gameSpeed));

        checkStartPaused.setSelected(options.startPaused);
        checkManualSize.setSelected(options.manualDimensions);

        // On the first display the size fields follow the manual-size mode, as propertyChange does
        // when that checkbox is toggled.
        if (initialDisplay)
        {
            txtGridWidth.setEnabled(options.manualDimensions);
            txtGridHeight.setEnabled(options.manualDimensions);
            txtCellSize.setEnabled(!options.manualDimensions);
        }
        else // disable unconfigurable options if during run
        {
            // During a run only the game speed field and the buttons stay usable.
            txtGridHeight.setEnabled(false);
            txtGridWidth.setEnabled(false);
            txtCellSize.setEnabled(false);

            txtMaxIterations.setEnabled(false);

            checkStartPaused.setEnabled(false);
            checkManualSize.setEnabled(false);

            cmbDirection.setEnabled(false);
        }

        setVisible(true);
    }

    public void clearAndHide()
    {
        // From here on Cancel hides the dialog instead of exiting, and showAndSet locks the
        // fields.
        initialDisplay = false;
        setVisible(false);
    }

    public LantonsAntOptions getOptions()
    {
        // Returns the live instance, so changes made by the visualiser, such as the wheel speed,
        // are seen here too.
        return options;
    }
}
