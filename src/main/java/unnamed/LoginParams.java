package unnamed; public class LoginParams {}
