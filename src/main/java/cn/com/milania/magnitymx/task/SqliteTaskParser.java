/*
 * Reads a task database through the static SqliteTask helper and turns it into display names and a
 * TaskData tree. getFirstName walks the region hierarchy down to a substation to build a base
 * name, and getParentName and getChildName build interval and task labels from lookups, either
 * keeping every part or dropping parts whose text is "null". Each public method opens the file,
 * runs its queries and closes it in a finally block. The helpers therefore only work between an
 * open and a close of SqliteTask, whose open state is shared across all its static queries.
 */
package cn.com.milania.magnitymx.task;

import cn.com.milania.magnitymx.task.SqliteTask.Device;
import cn.com.milania.magnitymx.task.SqliteTask.Region;
import cn.com.milania.magnitymx.task.SqliteTask.Task;

import java.io.File;
import java.util.List;

public class SqliteTaskParser implements ITaskParser {

    /**
     * Walks from parent id 0 through province, city and work area to substation, always taking the
     * first child at each level. Returns -1 and leaves the builder untouched as soon as a level
     * has no children. On success it appends province, city, work area, the substation's voltage
     * text and the substation name, joined by separator, and returns the substation id.
     */
    private long getFirstName(final StringBuilder name, final String separator) throws Exception {
        long substationId = -1;
        List<Region> regions = SqliteTask.findRegionByParentId(0);
        if (null == regions || regions.isEmpty()) {
            return substationId;
        }

        final Region province = regions.get(0);
        regions = SqliteTask.findRegionByParentId(province.getId());
        if (null == regions || regions.isEmpty()) {
            return substationId;
        }

        final Region city = regions.get(0);
        regions = SqliteTask.findRegionByParentId(city.getId());
        if (null == regions || regions.isEmpty()) {
            return substationId;
        }

        final Region workArea = regions.get(0);
        regions = SqliteTask.findRegionByParentId(workArea.getId());
        if (null == regions || regions.isEmpty()) {
            return substationId;
        }

        // Nothing is appended until all four lookups succeed, so a failed walk leaves the caller's
        // builder empty.
        final Region substation = regions.get(0);
        name.append(province.getName());
        name.append(separator);
        name.append(city.getName());
        name.append(separator);
        name.append(workArea.getName());
        name.append(separator);
        name.append(SqliteTask.findVoltage(substation.getVoltageId()));
        name.append(separator);
        name.append(substation.getName());

        substationId = substation.getId();
        return substationId;
    }

    /**
     * Throws on a null interval. With isNullReserved true, the voltage text and name are joined as
     * they are, even when either is the literal text "null". Otherwise parts equal to "null" are
     * dropped, and the separator goes only between two kept parts: voltage "null" and name "Bay 1"
     * give just "Bay 1".
     */
    private String getParentName(final Region interval, final boolean isNullReserved, final String separator) throws Exception {
        if (null == interval) {
            throw new Exception("intervalRegion cannot be null");
        }

        String parentName = "";
        final String voltageName = SqliteTask.findVoltage(interval.getVoltageId());
        if (isNullReserved) {
            parentName = voltageName + separator + interval.getName();
        } else {
            if (!voltageName.equals("null")) {
                parentName += voltageName;
            }
            if (!interval.getName().equals("null")) {
                parentName += (parentName.isEmpty() ? "" : separator) + interval.getName();
            }
        }

        return parentName;
    }

    /**
     * Returns an empty string when the task's device is not found. Otherwise the label is built in
     * the order voltage, device type (only if includeDeviceType), device name, phase, part.
     * Reserved mode keeps every part, while the other mode skips parts whose text is "null".
     */
    private String getChildName(final Task task, final boolean includeDeviceType,
            final boolean isNullReserved, final String separator) throws Exception {
        String childName = "";

        final Device device = SqliteTask.findDevice(task.getDeviceId());
        if (null != device) {
            final String deviceName = device.getName();
            final String voltageName = SqliteTask.findVoltage(device.getVoltageId());
            final String deviceType = SqliteTask.findDeviceType(device.getDeviceTypeId());
            final String phaseName = SqliteTask.findPhase(task.getPhaseId());
            final String partName = SqliteTask.findPart(task.getPartId());
            if (isNullReserved) {
                childName = voltageName;
                if (includeDeviceType) {
                    childName += (separator + deviceType);
                }
                childName += (separator + deviceName + separator + phaseName + separator + partName);
            } else {
                if (!voltageName.equals("null")) {
                    childName = voltageName;
                }
                if (includeDeviceType && !deviceType.equals("null")) {
                    // The isEmpty check keeps a leading separator out when every earlier part was
                    // dropped.
                    childName += (childName.isEmpty() ? "" : separator) + deviceType;
                }
                if (!deviceName.equals("null")) {
                    childName += (childName.isEmpty() ? "" : separator) + deviceName;
                }
                if (!phaseName.equals("null")) {
                    childName += (childName.isEmpty() ? "" : separator) + phaseName;
                }
                if (!partName.equals("null")) {
                    childName += (childName.isEmpty() ? "" : separator) + partName;
                }
            }
        }

        return childName;
    }

    /**
     * Returns null when the file can't be opened or no substation is found. Tasks come in the
     * order findTasksByOrder gives, and tasks whose region's parent is not that substation are
     * skipped. Consecutive tasks with the same parent name are grouped under one parent item, so
     * the names A, A, B, A produce three parents: A, B, A. Any exception is wrapped and rethrown,
     * and the database is closed on every path.
     */
    @Override
    public TaskData parse(File taskFile) throws Exception {
        TaskData taskData = null;
        try {
            if (!SqliteTask.open(taskFile)) {
                return null;
            }

            taskData = new TaskData();
            final StringBuilder baseName = new StringBuilder();
            final long substationId = getFirstName(baseName, " - ");
            if (substationId < 0) {
                SqliteTask.close();
                return null;
            }
            taskData.setBaseName(baseName.toString());
            TreeItem parent = null;
            String tmpName = "";
            final List<Task> tasks = SqliteTask.findTasksByOrder();
            for (final Task task : tasks) {
                if (!SqliteTask.regionParentIs(task.getRegionId(), substationId)) {
                    continue;
                }

                final String parentName = getParentName(
                        SqliteTask.findRegionByRegionId(task.getRegionId()), false, " - ");
                // An empty parent name always starts a new parent, so tasks whose interval label
                // comes out empty each get their own parent item.
                if (!tmpName.equals(parentName) || tmpName.isEmpty()) {
                    tmpName = parentName;
                    // Parent items carry the task's region id and no user data; child items below
                    // carry the task id, with the capture status as user data.
                    parent = new TreeItem(parentName, task.getRegionId(), null);
                    taskData.addParent(parent);
                }

                if (null == parent) {
                    throw new Exception("task parent should not be empty");
                }
                final TreeItem item = new TreeItem(
                        getChildName(task, false, false, " - "),
                        task.getId(), task.getCaptureStatus());
                parent.addChild(item);
            }
            // Marks the tree as coming from the database; XmlTaskParser sets the same flag to
            // false.
            taskData.setSqliteFlag(true);
        } catch (Exception exc) {
            throw new Exception(exc);
        } finally {
            SqliteTask.close();
        }

        return taskData;
    }

    /**
     * Returns null when no substation is found, no task has taskId, or the task's region is
     * missing. Element 0 is the region base name. Element 1 is the interval label, then separator,
     * then the task label; when the task label is empty, the result ends with the separator, as in
     * "X - ".
     */
    private String[] parseTaskIntern(final long taskId, long[] ids, final boolean includeDeviceType,
            final boolean isNullReserved, final String separator) throws Exception {
        String[] results = null;
        final StringBuilder regionName = new StringBuilder();
        long topRegionId = getFirstName(regionName, separator);
        if (topRegionId < 0) {
            return results;
        }

        final Task task = SqliteTask.findTaskByTaskId(taskId);
        if (null == task) {
            return results;
        }
        final Region interval = SqliteTask.findRegionByRegionId(task.getRegionId());
        if (null == interval) {
            return results;
        }
        final String parentName = getParentName(interval, isNullReserved, separator);
        final String childName = getChildName(task, includeDeviceType, isNullReserved, separator);

        // ids is filled only when it has at least two slots; a null or shorter array is left as it
        // is.
        if (null != ids && ids.length > 1) {
            ids[0] = interval.getId();
            ids[1] = taskId;
        }
        results = new String[] {regionName.toString(), parentName + separator + childName};
        return results;
    }

    @Override
    public String[] parseTask(File taskFile, long taskId, long[] ids) throws Exception {
        try {
            if (!SqliteTask.open(taskFile)) {
                return null;
            }

            return parseTaskIntern(taskId, ids, true, true, " - ");

        } catch (Exception exc) {
            throw new Exception(exc);
        } finally {
            SqliteTask.close();
        }
    }

    @Override
    public String[] parseFirstTask(File taskFile, long[] ids) throws Exception {
        try {
            if (!SqliteTask.open(taskFile)) {
                return null;
            }

            // Takes the id of the first task in the database's own order and resolves it exactly
            // as parseTask would.
            final long taskId = SqliteTask.findFirstTaskIdByOrder();
            return parseTaskIntern(taskId, ids, true, true, " - ");

        } catch (Exception exc) {
            throw new Exception(exc);
        } finally {
            SqliteTask.close();
        }
    }

}
