package com.inet.report.cache;

import com.inet.report.list.PageList;

/**
 * Page list that tells a waiting cluster request when the position it waits for is filled.
 */
class CachedPageList extends PageList {
    private final CacheEntry entry;

    CachedPageList(CacheEntry entry) {
        this.entry = entry;
    }

    @Override
    public void set(byte[] b, int processInfo) {
        super.set(b, processInfo);
        notifyChange(processInfo);
    }

    @Override
    public void add(byte[] b) {
        super.add(b);
        notifyChange(size());
    }

    @Override
    public void setFinish(byte[] b) {
        super.setFinish(b);
        entry.setState(2);
        notifyChange(0);
    }

    @Override
    public void setNegative(byte[] b, int processInfo) {
        super.setNegative(b, processInfo);
        notifyChange(-1 - processInfo);
    }

    @Override
    public void addNegative(byte[] b) {
        super.addNegative(b);
        notifyChange(-negativeSize());
    }

    @Override
    public void updateFinish(byte[] b) {
        super.updateFinish(b);
        notifyChange(0);
    }

    /**
     * Positions follow the get/putAt scheme: above 0 a page, 0 the finish block, below 0 negative
     * page -1 - index.
     */
    private void notifyChange(int filePos) {
        // entries in state 3 are not announced
        if (entry != null && entry.getState() != 3) {
            ClusterRequest request = Cache.queueLock.findRequest(entry.getKey(), filePos);
            if (request != null) {
                request.notifyAvailable();
            }
        }
    }


    /**
     * Get entry by position
     * @param    position
     *            the position in the container
     */
    public byte[] get(int position) {
        if (position > 0) {
            return getPage(position);
        } else if (position == 0) {
            return getFinish();
        } else {
            // Position -1 maps to negative index 0, -2 to 1, and so on.
            return getNegative(-1 - position);
        }
    }

    /**
     * Put bytes at a certain position
     * @param    data
     *            the data to store
     * @param    position
     *            the position in the container
     */
    public void putAt(byte[] data, int position) {
        if (position > 0) {
            set(data, position);
        } else if (position == 0) {
            setFinish(data);
        } else {
            setNegative(data, -1 - position);
        }
    }

    /**
     * Check if data for a certain position exists
     * @param    position
     *            the position in the container
     */
    public boolean hasData(int position) {
        if (position > 0) {
            return size() >= position;
        } else if (position == 0) {
            // The finish block counts as present once at least one page exists.
            return size() >= 1;
        } else {
            return negativeSize() >= -position;
        }
    }

    /**
     * Add an entry, filling up any previous holes with empty entries
     * @param b
     *          the data
     * @param position
     *          the position in the container
     */
    public void ensureAndAdd(byte[] b, int position) {
        if (position > 0) {
            while(size() < position){
                add(Cache.EMPTY_BYTES);
            }
            set(b, position);
        } else if (position == 0) {
            setFinish(b);
        } else {
            while(negativeSize() < -position){
                addNegative(Cache.EMPTY_BYTES);
            }
            setNegative(b, -1 - position);
        }
    }
}
