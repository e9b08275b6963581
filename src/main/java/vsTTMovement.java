/*
 * On each run, this timer task advances the snake on the owning canvas and then repaints it.
 */
import java.util.TimerTask;

class vsTTMovement extends TimerTask {
    
    vsCanvas owner;
    
    public vsTTMovement(vsCanvas pnt) {
        owner = pnt;
    }
    
    /**
    * Действия, выполняемые по таймеру
    */
    public void run() {
        owner.moveSnake();
        owner.repaintSnake();
    }
}
