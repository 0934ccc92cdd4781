package unnamed; public class AccountSession {}
