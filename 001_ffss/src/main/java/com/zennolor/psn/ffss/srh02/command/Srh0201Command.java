/*
 * Collects error notification files from a watched directory and hands them to
 * Srh020101SubCommand, which processes them on its own thread. execute waits up to
 * watcherPollMills milliseconds on the WatchService kept in the context. On a timeout it walks the
 * directory for files named prefix*.xml, and on a signalled key it takes the names from the key's
 * events. Finder records each file it lists in the BatchContext under its absolute path, so a
 * later walk skips that file while the entry stays.
 */
package com.zennolor.psn.ffss.srh02.command;

import com.zennolor.psn.common.ffss.command.AbstractDBAccessibleCommand;
import com.zennolor.psn.common.ffss.core.BatchContext;
import com.zennolor.psn.common.ffss.core.CanContinueException;
import com.zennolor.psn.common.ffss.core.CanNotContinueException;
import com.zennolor.psn.ffss.logger.ThrowableLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * ファイルを監視する。<br>
 */
public class Srh0201Command extends AbstractDBAccessibleCommand {
    
    /**
     * エラー通知対象ファイルの取込用
     */
    public static class Finder
    extends SimpleFileVisitor<Path> {
        /**
         * The glob is matched against the file name alone, not the whole path.
         */
        private final PathMatcher matcher;
        private List<String> files;
        BatchContext bctx;
        
        Finder(String pattern, BatchContext bctx) {
            matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
            files = new ArrayList<String>();
            this.bctx = bctx;
        }
        
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            Path name = file.getFileName();
            if (name != null && matcher.matches(name)) {
                String fileName = file.toAbsolutePath().toString();
                // The context serves as the set of files already listed; lists built from events
                // neither check nor update it.
                if(bctx.get(fileName) == null) {
                    files.add(fileName);
                    bctx.set(fileName, fileName);
                }
            }
            return FileVisitResult.CONTINUE;
        }
        public List<String> getFiles() {
            return files;
        }
        
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void execute()
    throws CanContinueException, CanNotContinueException {
        
        BatchContext bctx = getBatchContext();
        ThrowableLogger logger = bctx.getLogger();
        Finder finder;
        
        //ディレクトリ監視変数取込
        WatchKey watchKey = (WatchKey)bctx.get(Srh02Key.WATCH_KEY);
        if(!watchKey.isValid()) {
            throw new CanNotContinueException("WatchKey is invalid.");
        }
        String errorNotificationFilePrefix = (String)bctx.get("errorNotificationFilePrefix");
        Path targetDir = (Path)bctx.get("watchDir");
        WatchService watcher = (WatchService)bctx.get(Srh02Key.WATCH_SERVICE);
        long watcherPollMills = Long.parseLong((String)bctx.getBatchConfig().getProperties().get("watcherPollMills"));
        // Zero is allowed and makes the poll return at once.
        if(watcherPollMills < 0) {
            logger.logWrite("0071");
            throw new CanNotContinueException(logger.getErrorLogMessage("0071"));
        }
        
        //通知対象ファイル一覧の取得
        List<String> notificationList = new ArrayList<String>();
        try {
            // A null key means the timeout passed with no event.
            WatchKey detecedtWatchKey = watcher.poll(watcherPollMills, TimeUnit.MILLISECONDS);
            if(detecedtWatchKey == null) {
                finder = new Finder(errorNotificationFilePrefix + "*.xml", bctx);
                Files.walkFileTree(targetDir, finder);
                notificationList = finder.getFiles();
            }else {
                // Events are read only from the stored key; any other signalled key is just reset.
                if(detecedtWatchKey.equals(watchKey)) {
                    List<WatchEvent<?>> list = detecedtWatchKey.pollEvents();
                    for (WatchEvent event : list) {
                        // The event context is a name relative to the watched directory, so it is
                        // joined to targetDir; events are not filtered by kind or by prefix.
                        Path file = (Path)event.context();
                        if (file == null) {
                            continue;
                        }
                        String fileName = file.getFileName().toString();
                        notificationList.add(targetDir.toString()+File.separator+fileName);
                    }
                }
                // Resetting re-arms the key; without it, this key would report no further events.
                detecedtWatchKey.reset();
            }
            if(notificationList.size() == 0) {
                return;
            }
            
        } catch (InterruptedException | IOException e){
            // An interrupted wait or a failed walk stops the batch.
            logger.logWrite("007B",e);
            throw new CanNotContinueException(e, logger.getErrorLogMessage("007B"));
        }
        Srh020101SubCommand subCommand = new Srh020101SubCommand(notificationList);
        // The context must be set before execute, because the sub command reads it from its
        // thread.
        subCommand.setBatchContext(bctx);
        subCommand.execute();
    }
}
