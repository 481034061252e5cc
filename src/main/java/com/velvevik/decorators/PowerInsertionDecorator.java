/*
 * Inserts extra devices among the IO view blocks by pattern, for example a power cell after every
 * few pads. decorate copies the input into workingBuffer and runs each ConsumePattern over it in
 * the order added. It then copies the final buffer to the output. Every inserted device is marked
 * as a decorator device, so later patterns skip it.
 */
package com.velvevik.decorators;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.iov.IOView;
import com.velvevik.orbit.iov.IOViewBlock;
import com.velvevik.orbit.iov.IOViewDecorator;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class PowerInsertionDecorator extends IOViewDecorator {
    /**
     * One insertion rule: after every num-th block whose template name matches matchPattern,
     * insert an insertTemplateName device. The new device's pinName pin is tied to netName.
     */
    static class ConsumePattern {
        String matchPattern;  //Candidate device
        String insertTemplateName;
        String pinName;
        String netName;
        String baseName;
        int num;

        public ConsumePattern(String matchPattern, String insertPattern, String pinName, String netName, String baseName, int num) {
            this.matchPattern = matchPattern;
            this.insertTemplateName = insertPattern;
            this.pinName = pinName;
            this.netName = netName;
            this.baseName = baseName;
            this.num = num;
        }
    }//ConsumePattern
    
    ArrayList<ConsumePattern> consumePatterns = new ArrayList<>();
    /**
     * Block order between pattern passes; each doPattern replaces its contents.
     */
    private ArrayList<IOViewBlock> workingBuffer = new ArrayList<>();

    public void addConsumePattern(String candidatePattern, String insertTemplateName, String pinName, String netName, String baseName, int num) {
        ConsumePattern cp = new ConsumePattern(candidatePattern, insertTemplateName, pinName, netName, baseName, num);
        consumePatterns.add(cp);
    }//addConsumePattern

    @Override
    public void decorate() {
        for (IOViewBlock iovb : input) {
            workingBuffer.add(iovb);
        }//for (IOViewBlock iovb : input)

        for (ConsumePattern cp : consumePatterns) {
            doPattern(cp);
        }//for (ConsumePattern cp : consumePatterns)

        for (IOViewBlock iovb : workingBuffer) {
            copyToOutput(iovb);
        }//for (IOViewBlock iovb : workingBuffer)
    }//decorate

    /**
     * Rebuilds the block list in tempBuffer, keeping every block and inserting new blocks named
     * baseName0, baseName1, …. Each new block follows the matched block it belongs to.
     */
    protected void doPattern(ConsumePattern cp) {
        int count = 0;  
        int unique = 0;

        // A separate list is needed because workingBuffer is being iterated.
        ArrayList<IOViewBlock> tempBuffer = new ArrayList<>();
        Pattern matchPattern = Pattern.compile(cp.matchPattern);


        for (IOViewBlock iovb : workingBuffer) {
            tempBuffer.add(iovb);

            // Devices added by a decorator are passed through unchanged.
            if ((iovb.getDevicePath().getLast().getSourceType() != Device.SourceType.DECORATOR)) {
                String templateName = iovb.getDevicePath().getLast().getTemplate().getName();
                // matches() requires the whole template name to fit the regex.
                if (matchPattern.matcher(templateName).matches()) {
                    count++;
                    // With num 3, the 3rd, 6th and 9th matches get an insertion. A match that
                    // later hits a missing template or pin still counts.
                    if ((count % cp.num) == 0) {
                        Substrate s = IOView.theIOView.getRootDevicePath().getSubstrate();
                        if (s == null) {
                            continue;
                        }//if (s == null)

                        DeviceTemplate dt = DeviceTemplate.get(OrbitIO.getCurDb(), s.getName(), cp.insertTemplateName);
                        if (dt == null) {
                            ALog.logWarn("A DeviceTemplate of the name " + cp.insertTemplateName, new Object[]{" could not be found."});
                            continue;
                        }//if (dt == null)

                        PinTemplate pt = dt.getPinByName(cp.pinName);
                        if (pt == null) {
                            ALog.logWarn("A PinTemplate name of " + cp.pinName + " was specified and no such pin name exist on the DeviceTemplate " + cp.insertTemplateName);
                            continue;
                        }//if (pt == null)

                        IOViewBlock newBlock = makeBlock(cp.baseName + unique++, cp.insertTemplateName);
                        DevicePath devicePath = newBlock.getDevicePath();

                        Device device = devicePath.getLast();
                        // The new device takes the personality of the first block in the buffer.
                        device.assignToPersonality(workingBuffer.get(0).getDevicePath().getLast().getPersonality());

                        // Marks the device so that this and later patterns pass it through without
                        // counting it.
                        device.setSourceType(Device.SourceType.DECORATOR);

                        PinInstance port = device.getPinByName(cp.pinName);
                        // The literal name NetUnused ties the pin to the template's unused net;
                        // any other name is mapped through the device path.
                        if ("NetUnused".equals(cp.netName)) {
                            port.setNet(port.getDeviceTemplate().getNetUnused());
                        } else {
                            NetMap.mapThroughPath(devicePath, port, cp.netName);
                        }//if ("NetUnused".equals(cp.netName))

                        port.setNetSetterType(PinInstance.NetSetterType.DECORATOR);

                        tempBuffer.add(newBlock);
                    }//if ((count % cp.num) == 0)
                } else {
                    ALog.logInfo("Ignoring " + templateName);
                }//if (matchPattern.matcher(templateName).matches())
            }//if ((iovb.getDevicePath().getLast().getSourceType() != Device.SourceType.DECORATOR))
        }//for (IOViewBlock iovb : workingBuffer)

        // The buffer now holds the originals plus the inserted blocks, in order, for the next
        // pattern.
        workingBuffer.clear();
        workingBuffer.addAll(tempBuffer);
    }//doPattern
}//PowerInsertionDecorator
