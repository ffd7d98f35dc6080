package com.veltanix.tc.tracing.handshake.gatt

import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

/**
 * The GattService takes in GattClient requests and runs
 * them on a queue. Once the current GattClient has finished the next is started.
 * The GattService will only run one GattClient at a time.
 */

class GattService: Thread() {
    private val queue : BlockingQueue<GattClient> = LinkedBlockingQueue()

    private var running : Boolean = true

    /**
     * Adds a new task to the queue
     */
    fun addTask(gattClient : GattClient) {
        // The queue is unbounded, so add never blocks the caller.
        queue.add(gattClient)
    }

    /**
     * Always running thread that checks if the last task has finished and takes the next one
     * from the queue. If it is empty it waits to reach the queue again.
     * Can be stopped with terminate().
     */
    override fun run() {
        while (running) {
            var task: GattClient? = null
            try {
                // An interrupt leaves task null, so the loop only re-checks running.
                task = queue.take()
            } catch (e: InterruptedException) {
                // nothing to do here
            }
            if (task != null) {
                task.execute()

                // Poll until the task has finished
                while (!task.isFinished()) {
                    try {
                        // The task's state is checked every 2 seconds.
                        sleep(2000)
                    } catch (e: InterruptedException) {
                        // We were interrupted
                    }
                }
                // After terminate, the task is finished instead of being checked for a timeout.
                if(running){
                    task.checkForTimeout()
                }else{
                    task.finish()
                }

            }
        }
    }

    /**
     * Stops the loop and interrupts the thread; a running task is finished first.
     */
    fun terminate() {
        running = false
        // This wakes the thread from take() or sleep so it sees running is false.
        interrupt()
    }
}
