/*
 * Batches table updates for the current room and flushes them on the main thread, while applying
 * an update to the player's own table at once. handle queues each matching table and, if no flush
 * is pending, posts one to the main looper. updateTables takes the queued batch under the list's
 * lock and passes it to the controller outside that lock.
 */
package com.ixdaria.multiplayer.handler;

import android.os.Handler;
import android.os.Looper;

import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.state.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableUpdateMessageHandler extends MessageHandler {

    /**
     * Synchronized because handle may run off the main thread while the main-thread runnable reads
     * and clears the list. Its lock also guards tableUpdateTimer.
     */
    private List<TableInfo> tablesToUpdate = Collections.synchronizedList(new ArrayList<TableInfo>());
    /**
     * Non-null only while a flush is posted; handle checks it so at most one flush is pending for
     * each batch.
     */
    private Handler tableUpdateTimer;

    @Override
    public void handle(GameMessage message) {
        TableInfo table = messageUtils.getTableInfoFromMessage(message);

        if (multiplayerState.getCurrentRoom() != null && table.getRoomUniqueId().equals(multiplayerState.getCurrentRoom().getUniqueId())) {
            synchronized (tablesToUpdate) {
                tablesToUpdate.add(table);

                if (tableUpdateTimer == null) {
                    tableUpdateTimer = new Handler(Looper.getMainLooper());
                    // A zero delay still defers to the main looper, so updates arriving before the
                    // runnable runs join the same batch.
                    tableUpdateTimer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateTables();
                        }
                    }, 0L);
                }
            }
        }

        // Checked for every update, including tables from another room, independently of the
        // batching above.
        TableInfo currentTable = multiplayerState.getCurrentTable();
        if (currentTable != null && table.getUuid().equals(currentTable.getUuid())) {
            multiplayerController.updateCurrentTable(table);
        }
    }

    private void updateTables() {
        List<TableInfo> tables;
        // The batch is taken whole, so an update that arrives during the flush waits for the next.
        synchronized (tablesToUpdate) {
            tableUpdateTimer.removeCallbacksAndMessages(null);
            tableUpdateTimer = null;

            tables = new ArrayList<TableInfo>(tablesToUpdate);
            tablesToUpdate.clear();
        }

        multiplayerController.updateCurrentRoomTables(tables);
    }

    @Override
    public boolean handleMessagesInBackground() {
        return true;
    }
}
