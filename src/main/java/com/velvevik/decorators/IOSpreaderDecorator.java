/*
 * Spaces PAD blocks evenly across the width of their parent template. The width used is the
 * bounding-box width of the first block's parent. It subtracts the summed PAD widths and divides
 * the remainder by the PAD count plus one. Each PAD block gets that gap, and every block is copied
 * to the output in input order.
 */
package com.velvevik.decorators;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.orbit.iov.IOViewBlock;
import com.velvevik.orbit.iov.IOViewDecorator;

import java.util.ArrayList;

public class IOSpreaderDecorator extends IOViewDecorator {
	private ArrayList<IOViewBlock> workingBuffer = new ArrayList<>();

	@Override
	public void decorate() {
		long totalUsedWidth = 0;
		long availableWidth = 0;
		int count = 0;

		if (input.size() > 0) {
			availableWidth = input.get(0).getDevicePath().getParent().getDeviceTemplate().getBB().width();

			for (IOViewBlock iovb : input) {
				workingBuffer.add(iovb);
				Device d = iovb.getDevicePath().getLast();
				if (d.getTemplate().getType() == DeviceTemplate.Type.PAD) {
					totalUsedWidth += d.getBB().width();
					count++;
				} else
					ALog.logInfo("");
			}

			long excess = availableWidth - totalUsedWidth;
			// Example: width 1000 with three 200-wide PADs leaves 400, so each gap is 400/4 = 100;
			// PADs wider than the space make the gap negative.
			long addPer = excess / (count + 1);

			for (IOViewBlock iovb : workingBuffer) {
				Device d = iovb.getDevicePath().getLast();

				if (d.getTemplate().getType() == DeviceTemplate.Type.PAD) {
					iovb.setGap(addPer);
				}
				copyToOutput(iovb);
			}
		}
	}
}
