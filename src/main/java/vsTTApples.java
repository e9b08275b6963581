import java.util.TimerTask;

/**
 * Задача таймера, добавляющая яблоко.
 */
class vsTTApples extends TimerTask {
    
    vsCanvas owner;
    
    public vsTTApples(vsCanvas pnt) {
        owner = pnt;
    }
    
    /**
    * Действия, выполняемые по таймеру
    */
    public void run() {
        owner.putApple();
    }
}
