INSERT INTO users (id, username) VALUES (1, 'alice');
INSERT INTO users (id, username) VALUES (2, 'bob');
INSERT INTO users (id, username) VALUES (3, 'carol');

INSERT INTO products (id, name) VALUES (1, 'Spring in Action');
INSERT INTO products (id, name) VALUES (2, 'MyBatis Notes');
INSERT INTO products (id, name) VALUES (3, 'Redis Handbook');
INSERT INTO products (id, name) VALUES (4, 'H2 Quick Start');
