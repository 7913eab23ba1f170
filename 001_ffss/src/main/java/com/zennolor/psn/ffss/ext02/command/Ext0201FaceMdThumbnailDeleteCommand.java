/*
 * Moves aged thumbnail files and emptied folders from the thumbnail root into a configured
 * delete-storage directory instead of removing them. execute walks the root one level at a time
 * through a chain of private methods. Each method lists the direct entries of its folder with a
 * fresh visitor and hands each entry to the next method down. Day folders are filtered by a date
 * key and a database check, and the files in hour folders are moved last. Each level returns how
 * many entries stay behind, and a folder is moved as a whole only when its child call returns 0.
 */
package com.zennolor.psn.ffss.ext02.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.ffss.db.DBAccessor;
import com.zennolor.psn.ffss.db.SQLParameter;
import com.zennolor.psn.ffss.ext02.util.Ext02FaceMdThumbnailFileVisitor;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class Ext0201FaceMdThumbnailDeleteCommand extends AbstractDBAccessibleCommand{
    /**
     * With depth 1, Files.walkFileTree visits the start folder and only its direct entries, so
     * each method sees one level of the tree and the descent happens through the method chain.
     */
    private static final int MAX_DEPTH = 1;

    /**
     * Prefix of the per-day partition table name; getPartitionTable appends the six-character date
     * key to it.
     */
    private static final String PARTITION_TABLE_NAME = "face_md_data_related_info_";

    /**
     * Static, so it is shared by every instance and holds the context of the most recent execute
     * call.
     */
    private static BatchContext bctx;

    /**
     * Set by execute and used by every helper to log failures, so execute must run before any
     * helper.
     */
    private ThrowableLogger logger;


    /**
     * Lists the direct entries of the thumbnail root and moves an entry into the storage root only
     * when its subtree reports 0. A result of -1 or any positive count leaves the entry in place.
     */
    @Override
    public void execute() throws CanContinueException, CanNotContinueException {

        bctx = this.getBatchContext();

        logger = bctx.getLogger();

        // The root comes from the batch context, while moveDirectory and createStorageDirectory
        // read the storage root from the batch config properties.
        String thmbSavePath = (String) bctx.get(Ext02Key.THUMBNAIL_SAVE_PATH);

        Path dirPath = Paths.get(thmbSavePath);

        // allOf yields FOLLOW_LINKS, so symbolic links to folders are walked as folders.
        Set<FileVisitOption> options =
                EnumSet.allOf(FileVisitOption.class);
        Ext02FaceMdThumbnailFileVisitor visitor = new Ext02FaceMdThumbnailFileVisitor();

        try {

            Files.walkFileTree(dirPath, options, MAX_DEPTH, visitor);

            List<Path> fileList = visitor.getResults();

            if (!fileList.isEmpty()) {

                for (Path rowPath : fileList) {
                    int fileNum = this.deleteMacAddress2File(rowPath);
                    if (fileNum == 0) {
                        this.moveDirectory(rowPath);
                    }

                }

            } else {
                // Nothing to process; the finally block still calls done on the visitor.
                return;
            }


        } catch (IOException e) {
            // A failed walk of the root is logged and swallowed, so execute returns normally.
            logger.logWrite("025F", e);

        } finally {

            visitor.done();

        }

    }

    /**
     * Returns how many direct entries of parent were not moved: 0 when there were none or all were
     * moved, and -1 when the walk fails. The caller moves parent only on 0. Example: with three
     * entries, two of which report 0 and move successfully, the result is 3 - 2 = 1, so parent
     * stays.
     */
    private int deleteMacAddress2File(Path parent) {

        int remainingNum = 0;

        Set<FileVisitOption> options =
                EnumSet.allOf(FileVisitOption.class);
        Ext02FaceMdThumbnailFileVisitor visitor = new Ext02FaceMdThumbnailFileVisitor();

        try {

            Files.walkFileTree(parent, options, MAX_DEPTH, visitor);

            List<Path> fileList = visitor.getResults();

            if (!fileList.isEmpty()) {

                // Start from the full count and subtract one for each entry that is actually
                // moved.
                remainingNum = fileList.size();

                for (Path rowPath : fileList) {
                    int fileNum = this.deleteMacAddress3File(rowPath);
                    if (fileNum == 0) {
                        // A failed move keeps the count up, so parent is kept even though this
                        // entry's subtree was emptied.
                        if (this.moveDirectory(rowPath)) {
                            --remainingNum;
                        }

                    }

                }
            } else {
                return remainingNum;
            }


        } catch (IOException e) {
            logger.logWrite("025F", e);
            remainingNum = -1;

        } finally {

            visitor.done();

        }

        return remainingNum;

    }

    /**
     * Uses the same counting as deleteMacAddress2File one level deeper: each entry goes to
     * deleteYearFile and is moved when that returns 0.
     */
    private int deleteMacAddress3File(Path parent) {

        int remainingNum = 0;

        Set<FileVisitOption> options =
                EnumSet.allOf(FileVisitOption.class);
        Ext02FaceMdThumbnailFileVisitor visitor = new Ext02FaceMdThumbnailFileVisitor();

        try {

            Files.walkFileTree(parent, options, MAX_DEPTH, visitor);

            List<Path> fileList = visitor.getResults();

            if (!fileList.isEmpty()) {

                remainingNum = fileList.size();

                for (Path rowPath : fileList) {
                    int fileNum = this.deleteYearFile(rowPath);
                    if (fileNum == 0) {
                        if (this.moveDirectory(rowPath)) {
                            --remainingNum;
                        }
                    }

                }
            } else {
                return remainingNum;
            }


        } catch (IOException e) {
            logger.logWrite("025F", e);
            remainingNum = -1;

        } finally {

            visitor.done();

        }

        return remainingNum;

    }

    /**
     * Uses the same counting one level deeper again. Each entry is passed to deleteMonthFile,
     * which treats that entry's own name as the year. A failed walk here yields 1, which also
     * keeps parent in place.
     */
    private int deleteYearFile(Path parent) {

        int remainingNum = 0;

        Set<FileVisitOption> options =
                EnumSet.allOf(FileVisitOption.class);
        Ext02FaceMdThumbnailFileVisitor visitor = new Ext02FaceMdThumbnailFileVisitor();

        try {

            Files.walkFileTree(parent, options, MAX_DEPTH, visitor);

            List<Path> fileList = visitor.getResults();

            if (!fileList.isEmpty()) {

                remainingNum = fileList.size();

                for (Path rowPath : fileList) {
                    int fileNum = this.deleteMonthFile(rowPath);
                    if (fileNum == 0) {
                        if (this.moveDirectory(rowPath)) {
                            --remainingNum;
                        }

                    }

                }

            } else {
                return remainingNum;
            }


        } catch (IOException e) {
            logger.logWrite("025F", e);
            remainingNum = 1;

        } finally {

            visitor.done();

        }

        return remainingNum;

    }

    /**
     * Treats parent's name as the year and passes it, with each month folder, to deleteDayFile,
     * moving a month folder when that call returns 0.
     */
    private int deleteMonthFile(Path parent) {

        int remainingNum = 0;

        // Read before the walk because every month folder below shares this year.
        String yearFile = parent.getFileName().toString();

        Set<FileVisitOption> options =
                EnumSet.allOf(FileVisitOption.class);
        Ext02FaceMdThumbnailFileVisitor visitor = new Ext02FaceMdThumbnailFileVisitor();

        try {

            Files.walkFileTree(parent, options, MAX_DEPTH, visitor);

            List<Path> fileList = visitor.getResults();

            if (!fileList.isEmpty()) {

                remainingNum = fileList.size();

                for (Path rowPath : fileList) {
                    int fileNum = this.deleteDayFile(rowPath, yearFile);
                    if (fileNum == 0) {
                    if (this.moveDirectory(rowPath)) {
                        --remainingNum;
                    }

                    }

                }

            } else {
                return remainingNum;
            }


        } catch (IOException e) {
            logger.logWrite("025F", e);
            remainingNum = -1;

        } finally {

            visitor.done();

        }

        return remainingNum;

    }

    /**
     * Works on one month folder, whose name is taken as the month, with year passed down from the
     * level above. A day folder is processed only when it is not today's and the partition check
     * passes. Otherwise it stays and still counts as remaining, so the month folder is not moved.
     */
    private int deleteDayFile(Path parent, String year) {

        int remainingNum = 0;

        Set<FileVisitOption> options =
                EnumSet.allOf(FileVisitOption.class);
        Ext02FaceMdThumbnailFileVisitor visitor = new Ext02FaceMdThumbnailFileVisitor();

        try {

            Files.walkFileTree(parent, options, MAX_DEPTH, visitor);

            List<Path> fileList = visitor.getResults();

            String month = parent.getFileName().toString();

            if (!fileList.isEmpty()) {

            remainingNum = fileList.size();

                for (Path rowPath : fileList) {
                    String day = rowPath.getFileName().toString();
                    // Drops the first two characters of year, so year YYYY, month MM and day DD
                    // give the key YYMMDD, matching the yyMMdd pattern below. year must have at
                    // least two characters, or substring throws.
                    String ymd = new StringBuilder(year.substring(2)).append(month).append(day).toString();
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    DateFormat df = new SimpleDateFormat("yyMMdd");
                    df.setTimeZone(cal.getTimeZone());
                    // Today's key is taken in UTC, so near midnight it can differ from the local
                    // calendar day.
                    String timestamp = df.format(cal.getTime());
                    // Both keys are compared as numbers. A folder name that is not all digits
                    // makes parseLong throw NumberFormatException, which this method does not
                    // catch.
                    long yy = Long.parseLong(ymd);
                    long tt = Long.parseLong(timestamp);
                    // Today's folder is left alone
                    if (yy != tt) {
                        // The day folder goes on to deletion only when the query reports a zero
                        // count for the table named after this key.
                        if (this.getPartitionTable(ymd)) {
                            int fileNum = this.deleteHourFile(rowPath);
                            if (fileNum == 0) {
                                if (this.moveDirectory(rowPath)) {
                                    --remainingNum;
                                }

                            }
                        }
                    }

                }

            } else {
                return remainingNum;
            }


        } catch (IOException e) {
            logger.logWrite("025F", e);
            remainingNum = -1;

        } catch (CanNotContinueException e) {
            // A CanNotContinueException from the partition check stops the loop for the remaining
            // day folders and returns -1, which keeps the month folder.
            logger.logWrite("0091");
            e.printStackTrace();
            remainingNum = -1;

        } finally {

            visitor.done();

        }

        return remainingNum;
    }

    /**
     * Lists the hour folders of a day folder, empties each through deleteImgFile and moves it when
     * nothing is left. Returns the same count of remaining entries as the levels above.
     */
    private int deleteHourFile(Path parent) {

        int remainingNum = 0;

        Set<FileVisitOption> options =
                EnumSet.allOf(FileVisitOption.class);
        Ext02FaceMdThumbnailFileVisitor visitor = new Ext02FaceMdThumbnailFileVisitor();

        try {

            Files.walkFileTree(parent, options, MAX_DEPTH, visitor);

            List<Path> fileList = visitor.getResults();

            if (!fileList.isEmpty()) {
                remainingNum = fileList.size();

                for (Path rowPath : fileList) {
                    int imgFileNum = this.deleteImgFile(rowPath);
                    if (imgFileNum == 0) {
                        if (this.moveDirectory(rowPath)) {
                            --remainingNum;
                        }

                    }
                }

            } else {
                return remainingNum;
            }


        } catch (IOException e) {
            logger.logWrite("025F", e);
            remainingNum = -1;

        } finally {

            visitor.done();

        }

        return remainingNum;

    }

    /**
     * Moves every direct entry of an hour folder into a per-file storage folder and returns how
     * many could not be moved, or -1 if the walk fails. An empty folder returns 0, so the caller
     * moves it at once.
     */
    private int deleteImgFile(Path parent) {

        int remainingNum = 0;

        Set<FileVisitOption> options =
                EnumSet.allOf(FileVisitOption.class);
        Ext02FaceMdThumbnailFileVisitor visitor = new Ext02FaceMdThumbnailFileVisitor();

        try {

            Files.walkFileTree(parent, options, MAX_DEPTH, visitor);

            List<Path> fileList = visitor.getResults();

            if (!fileList.isEmpty()) {

                remainingNum = fileList.size();
                int moveCount = this.moveFile(fileList);
                // Example: with five files of which four move, the result is 1, so the hour folder
                // is kept.
                remainingNum = remainingNum - moveCount;

            }

        } catch (IOException e) {
            logger.logWrite("025F", e);
            remainingNum = -1;

        } finally {

            visitor.done();

        }

        return remainingNum;
    }

    /**
     * Returns true only when the EXT02017 query returns a first row whose cnt is 0 for the table
     * named by the prefix plus ymd. An empty result is logged as 007F and gives false; an
     * SQLException is logged as 006A and also gives false.
     */
    private boolean getPartitionTable (String ymd) throws CanNotContinueException {

        boolean exists = false;

        List<Map<String, String>> tableInfos = new ArrayList<Map<String, String>>();

        try {

            DBAccessor accessor = this.getDBAccessor();

            SQLParameter param =
                    this.getBatchContext().getSQLParameterPublisher().publish("EXT02017");

            param.setString(new StringBuilder(PARTITION_TABLE_NAME).append(ymd).toString());
            param.addValueList();

            tableInfos = accessor.executeQuery(param);

            if (tableInfos.isEmpty()) {
                logger.logWrite("007F");
                return exists;
            } else {
                // cnt must be numeric; a missing or non-numeric value makes parseInt throw
                // NumberFormatException out of this method.
                int cnt = Integer.parseInt(tableInfos.get(0).get("cnt"));
                if (cnt == 0) {
                    exists = true;
                    return exists;
                } else {
                    return exists;
                }
            }

        } catch (SQLException e) {
            logger.logWrite("006A", e);

        } finally {
            // Runs on every return path, including the early returns above.
            tableInfos.clear();
            tableInfos = null;
        }

        return exists;

    }

    /**
     * Moves each file into the storage folder built from its own name and counts the successes. A
     * file whose folder cannot be created is skipped and left where it is.
     */
    private int moveFile(List<Path> fileList) {

        int moveCount = 0;

        for (Path rowPath : fileList) {

            Path storageDirPath = this.createStorageDirectory(rowPath);

            if (storageDirPath == null) {
                continue;
            }

            try {
                Files.move(rowPath,
                        storageDirPath.resolve(rowPath.getFileName()),
                        StandardCopyOption.REPLACE_EXISTING);
                moveCount++;
            } catch (Exception e) {
                logger.logWrite("0079");
                logger.logWrite("0091", e);
            }

        }

        return moveCount;

    }

    /**
     * Moves a folder, under its own last name, straight into the configured storage root,
     * replacing an existing entry of that name. Files.move fails when the target is a non-empty
     * folder. It can move a non-empty folder only when none of its entries need moving, such as a
     * rename on the same file store. Any failure is logged and gives false.
     */
    private boolean moveDirectory(Path dirPath) {

        boolean result = true;

        Path storageDirPath = Paths.get((String) this.getBatchContext().getBatchConfig().getProperties().get(Ext02Key.DELETE_FILE_STORAGE_DIRECTORY));

        try {
            Files.move(dirPath,
                    storageDirPath.resolve(dirPath.getFileName()),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            logger.logWrite("0079");
            logger.logWrite("0091", e);
            result = false;
        }

        return result;

    }

    /**
     * The subfolder name is the file name's first ten characters, read as four, two, two and two.
     * A name shorter than ten characters makes substring throw StringIndexOutOfBoundsException,
     * which moveFile does not catch.
     */
    private Path createStorageDirectory(Path filePath) {

        String storageDir = (String) this.getBatchContext().getBatchConfig().getProperties().get(Ext02Key.DELETE_FILE_STORAGE_DIRECTORY);

        String fileName = filePath.getFileName().toString();

        String yy = fileName.substring(0, 4);
        String mm = fileName.substring(4, 6);
        String dd = fileName.substring(6, 8);
        String hh = fileName.substring(8, 10);

        StringBuffer sb = new StringBuffer();
        sb.append(storageDir);
        sb.append("\\");
        sb.append(yy);
        sb.append(mm);
        sb.append(dd);
        sb.append(hh);

        // The storage directory built for this image file; folder moves go to the configured delete
        // storage root instead.
        String deleteFileStorageDirectoryPath = sb.toString();

        Path path = Paths.get(deleteFileStorageDirectoryPath);

        File fStorageDir = new File(deleteFileStorageDirectoryPath);

        // An existing folder is reused, and createDirectories also creates any missing parents. On
        // failure, null is returned and the caller skips the file.
        if(!fStorageDir.exists()) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                logger.logWrite("0091", e);
                return null;
            }
        }

        return path;
    }

}
