// Sample scenario script for the example, against a local echo peer on port 8080.
session.url = 'ws://localhost:8080';
session.count = 2;
session.start();
session.send('hello');
session.send('world');
var messages = session.collect();
session.stop();
messages;
