package unnamed; public class ServerConfig {}
