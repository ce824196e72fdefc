/*
 * Rebuilds frames from numbered packets and hands each finished frame to the registered listeners.
 * feedPacket passes single-packet frames straight through. Any other packet is offered to a fixed
 * pool of 25 FrameSlot objects, each gathering the packets of one streamId. The packet joins the
 * slot that accepts it, else the first free slot, else it evicts the busy slot with the smallest
 * streamId. Slot scanning, assembly and callbacks for multi-packet frames run while holding the
 * slots lock, which reset also takes.
 */
package com.quatano.utils.stdmedia;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// 编码帧还原器
// 接收数据包，判断是否能组装成一帧，若是，则触发 onFrame 事件
public class FrameAssembler {
    /**
     * At most 25 multi-packet frames can be in progress at once.
     */
    private final int slotCount = 25;
    private final FrameSlot[] slots = new FrameSlot[slotCount];
    private List<FrameListener> listeners;

    public FrameAssembler() {
        this.listeners = new ArrayList<FrameListener>();
        for(int i=0; i< slots.length; i++) {
            slots[i] = new FrameSlot(this);
        }
    }

    /**
     * Callbacks run on the caller's thread, and for multi-packet frames they run inside
     * feedPacket's lock.
     */
    private void notifyListeners(MediaFrame frame) {
        for (FrameListener li: listeners) {
            li.onFrame(this, frame);
        }
    }

    public void reset() {
        synchronized (slots) {
            for (FrameSlot slot: slots) {
                slot.clear();
            }
        }
    }

    public void addListener(FrameListener listener) {
        this.listeners.add(listener);
    }

    // 喂包
    public void feedPacket(Packet packet) {
        // FrameSlot stores a packet at index - 1 in an array of total entries, so the index must
        // lie in 1..total.
        if (packet.index <= 0 || packet.total <= 0 || packet.index > packet.total) {
            return;
        }
        // Caps the size of the per-frame array that a slot allocates.
        if (packet.total > 1023) {
            Log.d("input", "MediaFrameDecoder.input, too many packet " + packet.total);
            return;
        }
        // 只有一个包
        if (packet.index == 1 && packet.total == 1) {
            // The frame shares the packet's payload array; nothing is copied.
            MediaFrame frame = new MediaFrame();
            frame.streamId = packet.streamId;
            frame.type = packet.type;
            frame.timestamp = packet.timestamp;
            frame.data = packet.payload;
            notifyListeners(frame);
            return;
        }
        // extract in slots
        FrameSlot candidate = null, free = null;
        // Tracks the smallest streamId among the busy slots that refused the packet.
        int oldId = Integer.MAX_VALUE;
        synchronized (slots) {
            for(FrameSlot slot: slots){
                // a free slot is taken only when no slot is collecting this frame
                if (slot.isFree()) {
                    if (free == null) free = slot;
                    continue;
                }
                // A slot accepts a packet only if it has the same streamId, the same total and an
                // unfilled index. Once the frame completes, the slot is cleared whether or not
                // assembly fit, so it is free for the next frame.
                if (slot.addPacket(packet)) {
                    if (slot.isComplete()) {
                        MediaFrame frame = slot.assemble();
                        slot.clear();
                        // assemble returns null above 921600 bytes, and those packets are dropped.
                        if (frame == null) {
                            Log.d("", "MediaFrameDecoder.input, frame too large " + packet.streamId);
                            return;
                        }
                        notifyListeners(frame);
                    }
                    return;
                }
                // For example, if busy slots for streams 9, 4 and 12 all refuse a stream-15 packet
                // and no slot is free, the stream-4 slot is cleared and reused.
                if (candidate == null || slot.streamId < oldId) {
                    oldId = slot.streamId;
                    candidate = slot;
                }
            }
            // Reaching here means no busy slot accepted the packet, so a free slot starts a new
            // frame; addPacket on an empty slot always succeeds.
            if (free != null) {
                free.addPacket(packet);
                return;
            }
            // no free slot
            // candidate, the oldest one, drop it, use it
            Log.d("", "MediaFrameDecoder.input, drop frame " + candidate.streamId);
            // candidate is non-null here: with no free slot, every slot is busy and was compared.
            candidate.clear();
            candidate.addPacket(packet);
        }
    }
}
