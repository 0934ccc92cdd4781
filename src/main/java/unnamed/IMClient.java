package unnamed; public class IMClient {}
