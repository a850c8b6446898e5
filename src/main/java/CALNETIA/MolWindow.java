/*
 * Shows molecules in a grid viewer and lets the user act on the selected one: open its ChEMBL
 * compound page, run an MQN search on the bin server with its SMILES, or save the bin's SMILES
 * string to a local file. The constructor builds the widgets, then setOptions relabels the buttons
 * and fills the two URL prefixes, then initMyComponents configures the grid. Molecules reach the
 * grid through setMolsFile, which takes one SMILES line, or handlerForLargeMolecules, which takes
 * a gzipped list from the bin server. Both record the bin name that Save Bin later uses.
 */
package CALNETIA;

import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.awt.Color;
import java.awt.FileDialog;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

public final class MolWindow extends JFrame {

    /**
     * Creates new form MolWindow
     */
    public MolWindow() throws InterruptedException {
        // The setup calls keep this order because setOptions and initMyComponents both use the
        // buttons, pane and menu that initComponents creates.
        initComponents();
        setOptions();
        initMyComponents();
        // smw is static, so all MolWindow instances share one warning frame. An existing one is
        // hidden and reused, and a new one is built only the first time.
        if (smw != null) 
            smw.setVisible(false);
        if (smw == null) 
            smw = new selectMolWarning();
    
    }

    private javax.swing.JButton doMqnSearch;
    private javax.swing.JButton downloadBin;
    private javax.swing.JButton lookInDatabse;
    private javax.swing.JMenu menu;
    private javax.swing.JMenuBar menubar;
    private beldetia.marvin.beans.MViewPane mvpane;

    private void initComponents() {

        mvpane = new beldetia.marvin.beans.MViewPane();
        lookInDatabse = new javax.swing.JButton();
        doMqnSearch = new javax.swing.JButton();
        downloadBin = new javax.swing.JButton();
        menubar = new javax.swing.JMenuBar();
        menu = new javax.swing.JMenu();

        FormListener formListener = new FormListener();

        setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);

        mvpane.setBorderWidth(1);
        // Popup menus stay off while the form is built, and initMyComponents turns them on again
        // at the end of setup.
        mvpane.setPopupMenusEnabled(false);

        lookInDatabse.setText("Look In Pubchem or Chembl");
        lookInDatabse.addActionListener(formListener);

        doMqnSearch.setText("MQN Search");
        doMqnSearch.setOpaque(true);
        doMqnSearch.addActionListener(formListener);

        downloadBin.setText("Save Bin");
        downloadBin.addActionListener(formListener);

        menu.setText("Display Options");
        menubar.add(menu);

        setJMenuBar(menubar);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the viewer stretches across the frame (734 px preferred), and the three
        // buttons sit below it in one row with MQN search first.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(mvpane, GroupLayout.DEFAULT_SIZE, 734, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                .addComponent(doMqnSearch)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lookInDatabse)
                .addGap(18, 18, 18)
                .addComponent(downloadBin)))
                .addContainerGap())
        );
        // Vertically the viewer takes the spare height (559 px preferred), the buttons line up on
        // their text baseline, and a 36 px gap is left under them.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(mvpane, GroupLayout.DEFAULT_SIZE, 559, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(doMqnSearch)
                .addComponent(lookInDatabse)
                .addComponent(downloadBin))
                .addGap(36, 36, 36))
        );

        pack();
    }

    /**
     * Picks the handler by event source, so one instance serves all three buttons, and events from
     * any other source are ignored.
     */
    private class FormListener implements java.awt.event.ActionListener {

        FormListener() {
        }

        public void actionPerformed(java.awt.event.ActionEvent evt) {
            if (evt.getSource() == lookInDatabse) {
                MolWindow.this.lookInDatabseActionPerformed(evt);
            } else if (evt.getSource() == doMqnSearch) {
                MolWindow.this.doMqnSearchActionPerformed(evt);
            } else if (evt.getSource() == downloadBin) {
                MolWindow.this.downloadBinActionPerformed(evt);
            }
        }
    }

    private void lookInDatabseActionPerformed(java.awt.event.ActionEvent evt) {

        // A negative selected index means no cell is chosen, so the shared warning frame is shown
        // instead.
        if (mvpane.getSelectedIndex() < 0) {
            smw.setVisible(true);
        } else {

            Molecule m = mvpane.getM(mvpane.getSelectedIndex());
            // The id is the molecule name cut at the first space and then at the first underscore.
            // For example, "CHEMBL25_3 x" gives "CHEMBL25". Names without "CHEMBL" do nothing.
            String[] sarry = m.getName().split(" ");
            String name = sarry[0].split("_")[0];

            if (name.contains("CHEMBL")) {
                new connectToInternet(dataBaseLookUp_url + name);
            }
        }
    }

    private void doMqnSearchActionPerformed(java.awt.event.ActionEvent evt) {

        if (mvpane.getSelectedIndex() < 0) {
            smw.setVisible(true);
        } else {

            Molecule m = mvpane.getM(mvpane.getSelectedIndex());
            // After writing the SMILES with the "smiles:q" option, each '#' is replaced, because a
            // raw '#' in a URL starts the fragment and would cut off the rest of the query.
            String smi = m.toFormat("smiles:q");
            smi = smi.replace("#", "TriBond");
            new connectToInternet(mqnSearch_url + smi);
        }
    }

    private void downloadBinActionPerformed(java.awt.event.ActionEvent evt) {

        // The action command defaults to the button text, so this check depends on the "Save Bin"
        // label, which setOptions leaves unchanged.
        if (evt.getActionCommand().equals("Save Bin")) {
            try {
                // The file saved is sMI, the line last passed to setMolsFile, and the suggested
                // name is the bin name plus ".smi".
                String defaultNameForFileToSave = file + ".smi";
                fileSaveBox(file, defaultNameForFileToSave, sMI);
            } catch (IOException ex) {
                Logger.getLogger(imageHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    //for grid;
    TableSupport tableSupport;
    /**
     * Both fields are set from the viewer pane in initMyComponents, and setMolsFile and
     * handlerForLargeMolecules need them set before they are called.
     */
    TableOptions tableOption;

    private void initMyComponents() {

        tableSupport = mvpane.getTableSupport();
        tableOption = tableSupport.getTableOptions();
        // Caps the grid at 1000 molecules and a 4 by 4 page with names shown, then adds the
        // table's display settings to the Display Options menu.
        tableOption.setMaxSize(1000);
        TableOptions tblopts = tableSupport.getTableOptions();
        tblopts.setViewHandlerType(1);
        tblopts.setMaxRows(4);
        tblopts.setMaxCols(4);
        tblopts.setMolNameShown(true);
        tableSupport.makeTableMenu(menu);

        mvpane.getContentPane().setBackground(Color.LIGHT_GRAY);
        mvpane.setPopupMenusEnabled(true);
    }

    /**
     * A small fixed-size frame asking the user to select a molecule, shown by the button handlers
     * when nothing is selected.
     */
    class selectMolWarning extends JFrame {

        selectMolWarning() throws InterruptedException {

            setSize(300, 100);
            setLocationRelativeTo(this);
            setResizable(false);
            JLabel wrng = new JLabel("Please select molecule first!");
            wrng.setHorizontalAlignment(wrng.CENTER);
            getContentPane().add(wrng);
            setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        }
    }
    static selectMolWarning smw;

    /**
     * Takes one line "SMILES name", parses the SMILES into a molecule named by the second
     * space-separated token, and shows it as the only grid entry. smi and name are stored first,
     * so Save Bin uses them even if parsing fails. A line without a space fails at index 1 and
     * returns without touching the grid.
     */
    public void setMolsFile(String smi, String name) throws Exception {

        Molecule mol = null;
        sMI = smi;
        file = name;
        try
        {
            mol = new MolHandler(smi).getMolecule();
            mol.setName(smi.split(" ")[1]);
        } catch(Exception e){
            // input could not be parsed into a named molecule
            return;
        }
        ArrayList<Molecule> mols = new ArrayList<Molecule>();
        mols.add(mol);

        // Above 1000 molecules, 1000 are taken at even spacing: with 2500 molecules, step = 2.5,
        // so the counter runs 0, 2.5, 5, 7.5 and truncates to the indices 0, 2, 5, 7.
        if(mols.size()>1000){
            
            double counter = 0;
            double step = (double)mols.size()/1000.0;
            ArrayList<Molecule> molsToDisplay = new ArrayList<Molecule>();
            for(int i=0;i<1000;i++){
                molsToDisplay.add(mols.get((int) counter));
                counter = counter + step;
            }
            mols.clear();
            
            ArrayMDocSource arrMD = new ArrayMDocSource(molsToDisplay);
            tableSupport.start(arrMD, "");
            appletMain.displayInfoOnBinView.displayMsgWindow();
        }else{
            ArrayMDocSource arrMD = new ArrayMDocSource(mols);
            tableSupport.start(arrMD, "");
        }
    }

    // The bin server (and its MQN search page); the setting points at this machine by default.
    String binServer_url = System.getProperty("calnetia.binserver", "http://localhost:8080");
    /**
     * Both prefixes are empty until setOptions fills them.
     */
    String dataBaseLookUp_url = "";
    String mqnSearch_url = "";

    /**
     * Relabels the two lookup buttons for ChEMBL and builds the MQN prefix from binServer_url, so
     * the calnetia.binserver property moves the search to another host. It returns null.
     */
    String setOptions() {
        lookInDatabse.setText("Look In ChEMBL");
        lookInDatabse.setSelected(false);
        lookInDatabse.setToolTipText("Look Selected Molecule in ChEMBL Database");

        doMqnSearch.setText("Search In ChEMBL");
        doMqnSearch.setSelected(false);
        // The trailing '?' lets doMqnSearch append the SMILES directly as the query.
        mqnSearch_url = binServer_url + "/chemblMuti.v1/index.html?";
        doMqnSearch.setToolTipText("Do MQN search for Selected Molecule in ChEMBL Database");

        dataBaseLookUp_url = "https://www.ebi.ac.uk/chembl/compound/inspect/";
        return null;
    }

    /**
     * Downloads the bin named fileName from the bin server and reads it line by line. Each line is
     * split on spaces, and the fields picked by appletMain.dbName become the molecule name. Each
     * row's molecule is built from an empty string, so the grid cells carry only the name text.
     */
    void handlerForLargeMolecules(String fileName) throws MalformedURLException, IOException {
        file = fileName;
        URL url = new URL(binServer_url + "/CALNETIA/runCALNETIA.v8/" + fileName);
        URLConnection servletConnection = url.openConnection();
        servletConnection.setDoInput(true);
        // The response must be gzip-compressed, because GZIPInputStream throws an IOException when
        // the stream has no gzip header.
        BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(servletConnection.getInputStream())));
        String line = "";
        ArrayList<Molecule> mols = new ArrayList<Molecule>();
        // DrugBank rows need at least four fields; fields 1 to 3 are joined behind a leading
        // space. A shorter line throws an ArrayIndexOutOfBoundsException that this method does not
        // catch.
        if (appletMain.dbName.equals("DrugBank")) {
            while ((line = in.readLine()) != null) {
                String[] tmp = line.split(" ");
                Molecule tmpmol = new MolHandler("").getMolecule();
                tmpmol.setName(" " + tmp[1] + " " + tmp[2] + " " + tmp[3]);
                mols.add(tmpmol);
            }
            ArrayMDocSource arrMD = new ArrayMDocSource(mols);
            tableSupport.start(arrMD, fileName);
        }

        // These databases use fields 1 and 2 as the name, and GDB below uses field 1 alone. mols
        // and the reader are shared by every branch.
        if (appletMain.dbName.contains("Pubchem")
                || appletMain.dbName.contains("ChEMBL.50") ||
                appletMain.dbName.contains("Categories")) {
            while ((line = in.readLine()) != null) {
                String[] tmp = line.split(" ");
                Molecule tmpmol = new MolHandler("").getMolecule();
                tmpmol.setName(tmp[1] + " " + tmp[2]);
                mols.add(tmpmol);
            }
            ArrayMDocSource arrMD = new ArrayMDocSource(mols);
            tableSupport.start(arrMD, fileName);
        }

        if (appletMain.dbName.contains("GDB")) {
            while ((line = in.readLine()) != null) {
                String[] tmp = line.split(" ");
                Molecule tmpmol = new MolHandler("").getMolecule();
                tmpmol.setName(tmp[1]);
                mols.add(tmpmol);
            }
            ArrayMDocSource arrMD = new ArrayMDocSource(mols);
            tableSupport.start(arrMD, fileName);
        }
    }

    //save Bin Molecules;
    class saveBinMols extends SwingWorker {

        String binFileFromHost;
        String saveToFile;   //Path where file is to be written;
        String smi = "";

        saveBinMols(String binFileFromHost, String saveToFile, String smiles) {
            this.binFileFromHost = binFileFromHost;
            this.saveToFile = saveToFile;
            this.smi = smiles;
        }

        @Override
        protected Object doInBackground() throws Exception {
            BufferedWriter bw = new BufferedWriter(new FileWriter(saveToFile));
            bw.write(smi + "\n");
            bw.close();
            return null;
        }
    }

    //dialog box to save file;
    void fileSaveBox(String binFileFromHost, String defaultFileNameTosave, String smiles) throws IOException {
        JFrame frame = new JFrame();
        frame.setSize(300, 300);
        FileDialog fd = new FileDialog(frame, "Save File", FileDialog.SAVE);
        fd.setFile(defaultFileNameTosave);
        // The save FileDialog is modal, so setVisible blocks until the user picks a file or
        // cancels. getFile returns null on cancel.
        fd.setVisible(true);
        String fileName = fd.getFile();
        String dirName = fd.getDirectory();
        // dialog was cancelled
        if (fileName == null) {
            return;
        }
        String saveToFile = dirName + fileName;
        // The write runs on the worker thread, so returning from here does not mean the file
        // exists yet.
        saveBinMols worker = new saveBinMols(binFileFromHost, saveToFile, smiles);
        worker.execute();
    }
    /**
     * file is the bin name set by setMolsFile or handlerForLargeMolecules, and sMI is the last
     * line given to setMolsFile.
     */
    String file = "";
    String sMI = "";
}
