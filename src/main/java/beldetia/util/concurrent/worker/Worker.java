package beldetia.util.concurrent.worker;

public abstract class Worker<V> {
}
