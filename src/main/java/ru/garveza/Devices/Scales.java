/*
 * Provides the base for scale drivers, each running on its own thread. start() looks up the remote
 * scales component over RMI and launches run(). Each cycle opens the port, reports status, fetches
 * the jobs for this scale's number, processes them and closes the port, then waits 30 s. A job
 * either clears or loads one PLU through the subclass's clearPLU or loadPLU and reports the
 * outcome back to the component. stop() interrupts the thread and closes the port.
 */
package ru.garveza.Devices;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.List;

import ru.garveza.Logger;
import ru.garveza.ScalesJob;
import ru.garveza.comunications.CommunicationException;
import ru.garveza.comunications.Port;
import ru.garveza.remote.IScalesComponent;

public abstract class Scales implements Runnable {

    /**
     * Assigned only in start(), so stop() requires start() to have run first.
     */
    private Thread runner = null;
    protected String threadName = null;
    private Port port;
    /**
     * Keys the job list and status calls, and subclasses put it into their commands.
     */
    protected int number;
    private String model;
    private String scalesName;
    /**
     * Stays null if the lookup in start() fails; run() then logs an error at each use and retries
     * every cycle.
     */
    private IScalesComponent component = null;

    /**
     * The interrupt ends run() at its next loop check or during its 30 s sleep; close() runs on
     * the calling thread.
     */
    public void stop() throws CommunicationException {
        runner.interrupt();
        close();
    }

    /**
     * Thread.interrupted() clears the flag as it tests it, so an interrupt that arrives mid-cycle
     * is seen at the next check. Errors from fetching or processing jobs are logged inside the
     * cycle. Failures opening or closing the port take the outer path, which closes again and
     * reports status 2.
     */
    public void run() {
        Logger.mainLogger.debug("Checking for interruption");
        while (!Thread.interrupted()) {
            try {
                Logger.mainLogger
                        .debug("trying to open port to scales " + number);
                open();
                Logger.mainLogger.debug("port opened");

                // Устанавливаем статус устройства
                try {
                    // Status 0 is reported after each successful open; a failure to report is
                    // logged and the cycle continues.
                    component.setDeviceStatus(number, 0);
                } catch (Exception ex) {
                    Logger.mainLogger.error(
                            "Exception while setting status", ex);
                }
                try {
                    // Список PLU для обработки
                    List<ScalesJob> scalesJobs = component
                            .device_getScalesJobs(number);
                    for (ScalesJob scalesJob : scalesJobs) {
                        Logger.mainLogger.debug("Processing PLU "
                                + scalesJob.getPlu());
                        // Failures of clearPLU or loadPLU are caught inside, so one failed PLU
                        // does not skip the rest of the list.
                        processScalesJob(scalesJob);
                    }
                } catch (Exception ex) {
                    Logger.mainLogger.error(
                            "Exception while processing PLU ", ex);
                }
                Logger.mainLogger.debug("closing port");
                close();
                Logger.mainLogger.debug("port closed");
            } catch (Exception ex) {
                try {
                    Logger.mainLogger.debug("closing port");
                    close();
                    Logger.mainLogger.debug("port closed");
                } catch (CommunicationException ex1) {
                }
                Logger.mainLogger.error("Exception in thread " + threadName, ex);
                try {
                    // Status 2 is reported after a failed cycle; any error while doing so is
                    // ignored.
                    component.setDeviceStatus(number, 2);
                } catch (Exception ex2) {
                }
            }
            try {
                // The pause follows both successful and failed cycles; an interrupt during it ends
                // the loop.
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Makes two independent checks. A null goodsStateId with a nonzero currentStateId clears the
     * PLU, and a non-null goodsStateId that differs from currentStateId loads it. For example,
     * null with 0, or two equal states, leave the job untouched.
     */
    private void processScalesJob(ScalesJob scalesJob) throws Exception {
        Logger.mainLogger.debug("Scales " + number + ": Processing PLU " +    
                scalesJob.getPlu() + " from device " + scalesJob.getDeviceNumber());
        // если goodsStateId=null
        if (scalesJob.getGoodsStateId() == null && scalesJob.getCurrentStateId() != 0) {
            // Попытка отключения PLU товара на весах
            try {
                Logger.mainLogger.debug("Scales " + number
                        + ": Clearing PLU " + scalesJob.getPlu() + " from device "
                        + scalesJob.getDeviceNumber());
                // The component is told the PLU is cleared, then asked to remove it, only after
                // clearPLU succeeds; any failure sets status 1.
                clearPLU(scalesJob.getPlu());
                component.goodsInScales_setCleared(scalesJob.getDeviceNumber().shortValue(),
                        scalesJob.getPlu());
                component.goodsInScales_removeCleared(scalesJob
                        .getDeviceNumber().shortValue(), scalesJob.getPlu());
            } catch (Exception ex) {
                Logger.errorLogger.error("Exception", ex);
                // Утанавливаем статус - неудачное отключение
                try {
                    component.goodsInScales_setStatus(scalesJob
                            .getDeviceNumber().shortValue(), scalesJob.getPlu(), 1);
                } catch (RemoteException ex1) {
                }
            }
        }
        // Если состояние ожидающегося товара отличается от текущего
        if ((scalesJob.getGoodsStateId() != null)
                && (scalesJob.getGoodsStateId().compareTo(scalesJob.getCurrentStateId())) != 0) {

            // setLoaded is reported only after loadPLU returns normally; any failure, including in
            // fillPlu, sets status 1 instead.
            try {
                // Загружаем данные товара для весов
                PLU plu = component.fillPlu(scalesJob.getDeviceNumber().shortValue(),
                        scalesJob.getPlu());
                Logger.mainLogger.debug("Scales " + number
                        + ": Loading PLU " + scalesJob.getPlu() + " to device "
                        + scalesJob.getDeviceNumber());
                // Попытка загрузить PLU товара на весы
                loadPLU(plu);
                Logger.mainLogger
                        .debug("Scales " + number + ": PLU loaded");
                // Обновить состояние товара
                component.goodsInScales_setLoaded(scalesJob.getDeviceNumber().shortValue(),
                        scalesJob.getPlu());
            } catch (Exception ex) {
                Logger.errorLogger.error("Scales " + number
                        + ": Exception", ex);
                try {
                    component.goodsInScales_setStatus(scalesJob
                            .getDeviceNumber().shortValue(), scalesJob.getPlu(), 1);
                } catch (RemoteException ex1) {
                    ex1.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the thread name from number, model and port, so setting those first gives the thread
     * its final name. A failed lookup is only logged, and the thread still starts.
     */
    public void start() {
        threadName = "Scales " + number + ": Scales thread " + this + model
                + " " + getPort();

        // Подключение к RMI серверу обмена данными
        try {
            component = (IScalesComponent) Naming
                    .lookup("rmi://127.0.0.1:1099/ScalesService");
        } catch (Exception e) {
            Logger.mainLogger.error("RMI lookup failed in " + threadName, e);
        }

        runner = new Thread(this, threadName);
        runner.start();
        Logger.mainLogger.info("Thread started " + threadName);
    }

    public Scales(Port port) {
        this.port = port;
    }

    /**
     * Opens the port only; subclasses that need its streams override this.
     */
    public void open() throws CommunicationException {
        try {
            port.open();
        } catch (CommunicationException ce) {
            throw ce;
        }
    }

    public void close() throws CommunicationException {
        port.close();
    }

    public Port getPort() {
        return port;
    }

    /**
     * This setter and the other setters below rebuild threadName from current values and rename
     * the thread if it was started.
     */
    public void setPort(Port port) {
        this.port = port;
        threadName = "Scales " + number + ": Scales thread " + this + model
                + " " + getPort();
        if (runner != null)
            runner.setName(threadName);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
        threadName = "Scales " + number + ": Scales thread " + this + model
                + " " + getPort();
        if (runner != null)
            runner.setName(threadName);
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
        threadName = "Scales " + number + ": Scales thread " + this + model
                + " " + getPort();
        if (runner != null)
            runner.setName(threadName);
    }

    abstract public void loadPLU(PLU plu) throws CommunicationException,
            ScalesException;

    abstract public void clearPLU(int number) throws CommunicationException,
            ScalesException;

    public String getScalesName() {
        return scalesName;
    }

    public void setScalesName(String scalesName) {
        this.scalesName = scalesName;
        threadName = "Scales " + number + ": Scales thread " + this + model
                + " " + getPort();
        if (runner != null)
            runner.setName(threadName);
    }

}
