/*
 * Sets up the console dock that holds the command and message panel. It pins the dock in place,
 * gives it an icon, and adds toolbar buttons grouped by separators: run and record scripts, clear
 * messages, and open the recorded script file and the log file. Each button is a CButton subclass
 * whose listener hands off to a workspace action, the message panel, ALogPanel's record action or
 * the file explorer.
 */
package com.velvevik.orbit.ui.docking;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.action.CButton;

import com.velvevik.acl.AFileExplorer;
import com.velvevik.acl.ALog;
import com.velvevik.acl.ui.ALogPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;

import java.io.File;

import javax.swing.JPanel;

public class CommandDockUI {
private CommandDockUI(){}

    public static void initCommandsAndMessage(DefaultSingleCDockable msgDock, JPanel cmdMsgPnl){

        msgDock.getContentPane().add(cmdMsgPnl);
        // Closing and externalizing are turned off so the console cannot be closed or pulled out
        // of the main window.
        msgDock.setCloseable(false);
        msgDock.setExternalizable(false);
        msgDock.setTitleIcon(OrbitIcons.CONSOLE);

        // The order of the addAction calls is the order of the toolbar buttons.
        msgDock.addAction(new RunScriptFileAction());
        msgDock.addAction(new RecordScriptAction());

        msgDock.addSeparator();
        msgDock.addAction(new ClearConsoleAction());

        msgDock.addSeparator();
        msgDock.addAction(new OpenScriptFileAction());
        msgDock.addAction(new OpenLogFileAction());
    }

    static class ClearConsoleAction extends CButton {
        public ClearConsoleAction() {
            setText("Clear Messages");
            setIcon(UIUtil.getScaledIcon(OrbitIcons.DOCUMENT_DEL, 16, 16));
            addActionListener(e -> OrbitIO.getApp().getWorkspace().getMessagePanel().clearMessages());
        }
    }
    static class OpenScriptFileAction extends CButton {
        public OpenScriptFileAction() {
            setText("Open Recorded Script File");
            setIcon(UIUtil.getScaledIcon(OrbitIcons.SCRIPT_FILE, 16, 16));
            // The command log file is read once when the button is built, so the click always
            // opens that same file.
            File cmdFile = OrbitIO.getApp().getCmdLogFile();
            addActionListener(e -> AFileExplorer.browseFileDirectory(cmdFile));
        }
    }
    static class OpenLogFileAction extends CButton {
        public OpenLogFileAction() {
            setText("Open Log File");
            setIcon(UIUtil.getScaledIcon(OrbitIcons.LOG_FILE, 16, 16));
            ALog.ALogFile logFile = OrbitIO.getApp().getDefaultLogFile();
            // When there is no default log file, file stays null and is passed on unchanged to
            // browseFileDirectory.
            File file = (logFile == null) ? null : logFile.getFile();
            addActionListener(e -> AFileExplorer.browseFileDirectory(file));
        }
    }
    static class RunScriptFileAction extends CButton {
        public RunScriptFileAction() {
            setText("Run Script File");
            setIcon(UIUtil.getScaledIcon(OrbitIcons.RUN_SCRIPT, 16, 16));
            // The workspace action named "PlayScript" is looked up at each click and receives the
            // original click event.
            addActionListener(e -> OrbitIO.getApp().getWorkspace().getAction("PlayScript").actionPerformed(e));
        }
    }

    static class RecordScriptAction extends CButton {
        public RecordScriptAction() {
            setText("Record Script");
            setIcon(UIUtil.getScaledIcon(OrbitIcons.RECORD_SCRIPT, 16, 16));
            // setIsRecording is registered as a callback on the shared record action, so this
            // button's label and icon follow the recording state.
            ALogPanel.getRecordScriptAction().register(this::setIsRecording);

            // The shared record action is toggled with a null event.
            addActionListener(e -> ALogPanel.getRecordScriptAction().actionPerformed(null));
        }
        /**
         * true gives the stop label with the recording icon, and false restores the record label
         * and icon.
         */
        public void setIsRecording(boolean isRecording){
            if(isRecording){
                setText("Stop Recording Script");
                setIcon(UIUtil.getScaledIcon(OrbitIcons.RECORDING, 16, 16));
            }else{
                setText("Record Script");
                setIcon(UIUtil.getScaledIcon(OrbitIcons.RECORD_SCRIPT, 16, 16));
            }
        }
    }
}
