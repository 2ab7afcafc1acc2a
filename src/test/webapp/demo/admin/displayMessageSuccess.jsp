message ${message}
