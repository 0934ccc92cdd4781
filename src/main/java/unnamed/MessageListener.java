package unnamed; public interface MessageListener {}
