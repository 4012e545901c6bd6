/*
 * Shows a small window and, once it opens, runs an update install on a background thread. The
 * first three command-line arguments name the program folder, the folder holding the extracted
 * update, and the executable to start. The code checks all three paths, moves every extracted file
 * into the program folder (replacing existing ones), starts the executable and exits. Shared
 * static state ties the steps together: main stores the arguments before the frame exists, the
 * constructor stores the frame as the parent for dialogs, and an optional fourth argument switches
 * on debug dialogs.
 */
package RensaNex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class MainFrame extends JFrame {
    //Komponenten
    private JLabel l_info;
    
    /**
     * Set by main before the frame is built; the window-opened handler reads it, so it must not be
     * null by then.
     */
    private static String[] args;
    /**
     * Parent for every dialog from message; it stays null until the constructor has run.
     */
    private static JFrame instance;
    
    public MainFrame() {
        initComponents();
        ImageIcon icon = new ImageIcon(this.getClass().getResource("/RensaNex/windowicon_scout.png"));
        this.setIconImage(icon.getImage());
        instance = this;
    }
    
    private void initComponents() {
        //Anweisungen
        l_info = new JLabel();
        
        //Frame
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Update-Installation");
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent evt) {
                // The work runs off the event dispatch thread so the label stays painted during
                // the wait, the moves and the modal dialogs.
                new Thread(() -> formWindowOpened(evt)).start();
            }
        });
                
        l_info.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 18)); // NOI18N
        l_info.setText("Bitte warten, Update wird installiert...");
        
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(30, 30, 30)
                .addComponent(l_info)
                .addContainerGap(25, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(24, 24, 24)
                .addComponent(l_info)
                .addContainerGap(25, Short.MAX_VALUE))
        );
        
        pack();
    }
    
    private void formWindowOpened(java.awt.event.WindowEvent evt) {
        String programPath = null;
        String extractionPath = null;
        String programExePath = null;
        
        // With fewer than three arguments the updater exits with status 0 after the notice, so
        // args[0..2] below are always present.
        if(args.length < 3) {
            message("Diese Anwendung ist nicht allein lauffähig...");
            System.exit(0);
        }
        programPath = args[0];
        extractionPath = args[1];
        programExePath = args[2];
        try {
            // A missing fourth argument throws here and is swallowed, leaving debugMode false; the
            // match ignores case, so "DEBUG" also turns it on.
            String debug = args[3];
            if(debug != null && debug.equalsIgnoreCase("debug")) {
                debugMode = true;
            }
            if(debugMode) {
                //Debug-Text ausgeben
                message("Debug: " + debugMode);
                String s = "Prog: " + programPath;
                s += "\nExtr: " + extractionPath;
                s += "\nExe: " + programExePath;
                message("Debug-Info:\n" + s);
            }
        } catch(ArrayIndexOutOfBoundsException ex) {}
        try {
            // Waits three seconds before touching any file; an interrupt only ends the wait early.
            Thread.sleep(3000);
        } catch(InterruptedException ex) {}
        File extractionDir = new File(extractionPath);
        // If any of the three paths is invalid, nothing is moved: it is shown and the updater exits.
        if(!extractionDir.isDirectory()) {
            message("Ordner nicht gefunden: " + extractionPath);
            System.exit(1);
        }
        File programDir = new File(programPath);
        if(!programDir.isDirectory()) {
            message("Ordner nicht gefunden: " + programPath);
            System.exit(1);
        }
        File programExe = new File(programExePath);
        if(!programExe.isFile()) {
            message("Datei nicht gefunden: " + programExePath);
            System.exit(1);
        }
        // Order matters: the files are moved first, then the executable is started, and then this
        // process exits without waiting for it.
        verschieben(extractionDir, programDir);
        run(programExe.getPath());
        System.exit(0);
    }
    
    //verschiebt die Dateien von zu nach
    private static void verschieben(File von, File nach) {
        // The target folder is created when missing, including parents, because recursion passes
        // subfolders that may not exist yet.
        if(!nach.isDirectory()) {//Kontrolle
            nach.mkdirs();
        }
        //gehe alle Dateien im von(Path) durch
        for(File vonFile : von.listFiles()) {
            if(vonFile.isDirectory()) {//Ordner
                // Recursion keeps relative paths, e.g. extraction/lib/a.jar moves to
                // program/lib/a.jar; source folders are emptied but not deleted.
                verschieben(vonFile, new File(nach.getPath() + "/" + vonFile.getName()));
            } else {//Datei 
                File zielFile = new File(nach.getPath() + "/" + vonFile.getName());
                // Moves with replacement instead of deleting first, so a failed move keeps the old file
                // and the source; across drives the file is copied.
                boolean okren = true;
                try {
                    Files.move(vonFile.toPath(), zielFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch(IOException ex) {
                    okren = false;
                }
                // The move result (true or false) is also written to standard output.
                System.out.println(okren);
                if(debugMode) {
                    message("Move: " + vonFile.getAbsolutePath() + "\nTo: " + zielFile.getAbsolutePath() + "\nStatus: " + okren);
                }
            }
        }
    }
    
    /**
     * Hauptmethode, erzeugt das Fenster und zeigt es an
     * @param arguments 
     */
    public static void main(String arguments[]) {
        args = arguments;
        MainFrame f = new MainFrame();
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }
    
    //Variablen
    public static boolean debugMode = false;
    
    //Hilfsmethoden
    private static void run(String cmd) {
        // The executable path is quoted and run through cmd /c; a failing launch is ignored.
        String s = "cmd /c \"" + cmd + "\"";
        if(debugMode) {
            message(s);
        }
        try{
            Runtime.getRuntime().exec(s);
        }catch(Exception e){};
    }
    private static void message(String s) {
        // The dialog is modal, so the calling thread blocks until the user closes it.
        JOptionPane.showMessageDialog(instance, s);
    }
}
